package net.welvito.cloudhundeschisstracker.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Enum values are stored by constant name, so renaming a constant leaves older rows unmatched. An
 * empty string means nothing was chosen.
 */
@Entity(tableName = "log_entries")
data class LogEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long = System.currentTimeMillis(),
    val latitude: Double,
    val longitude: Double,
    val eventType: String = EventType.POOP.name,
    val consistency: String = PoopConsistency.FEST.name,
    val poopSize: String = PoopSize.MEDIUM.name,
    val poopColor: String = "",                     // PoopColor.name
    val peeColor: String = PeeColor.GELB.name,
    val peeTime: String = "",                       // PeeTime.name
    val photoPath: String = "",
    val address: String = "",
    val comment: String = "",
    val dogId: Long = 0,                         // ID des Hundes, dem das Ereignis zugeordnet ist
    // Medikamente und Futter
    val medAmount: String = "",
    val medType: String = "",
    val foodAmount: String = "",
    val foodType: String = "",
    // Sync
    val serverId: String = "",           // ID vom Server
    val modifiedAt: Long = 0L,           // Epoch-Millis der letzten Aenderung
    val isDeleted: Boolean = false,      // Soft-Delete Flag
)
