/*
 * One row of the dogs table, including the sync fields serverId, modifiedAt and isDeleted; gender
 * holds a DogGender name as text.
 */
package net.welvito.cloudhundeschisstracker.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * id stays 0 until Room inserts the row, so colorArgb has hue 0 before then; for id 6 the hue is 6
 * * 67 = 402, and 402 % 360 = 42.
 */
@Entity(tableName = "dogs")
data class Dog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val gender: String = DogGender.UNKNOWN.name,
    val age: Int = 0,
    val race: String = "",
    val photoPath: String = "",
    val serverId: String = "",
    val modifiedAt: Long = 0L,
    val isDeleted: Boolean = false
) {
    /** The dog's colour in lists, derived from its id; not stored. */
    val colorArgb: Int get() = android.graphics.Color.HSVToColor(floatArrayOf((id * 67 % 360).toFloat(), 0.6f, 0.85f))
}
