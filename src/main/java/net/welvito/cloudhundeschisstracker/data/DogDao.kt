/*
 * Room queries for the dogs table, covering both screens that skip soft-deleted dogs and sync code
 * that needs every row.
 */
package net.welvito.cloudhundeschisstracker.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DogDao {
    /**
     * Leaves out soft-deleted dogs and emits a new list whenever the table changes.
     */
    @Query("SELECT * FROM dogs WHERE isDeleted = 0 ORDER BY name ASC")
    fun getAllDogs(): Flow<List<Dog>>

    /**
     * Unlike getAllDogs, this includes soft-deleted dogs and returns a single snapshot.
     */
    @Query("SELECT * FROM dogs ORDER BY name ASC")
    suspend fun getAllDogsOnce(): List<Dog>

    @Insert
    suspend fun insert(dog: Dog): Long

    @Update
    suspend fun update(dog: Dog)

    @Delete
    suspend fun delete(dog: Dog)

    /**
     * Returns null when no row has this serverId.
     */
    @Query("SELECT * FROM dogs WHERE serverId = :serverId LIMIT 1")
    suspend fun getByServerId(serverId: String): Dog?

    @Query("SELECT * FROM dogs WHERE serverId = ''")
    suspend fun getDogsWithoutServerId(): List<Dog>

    /**
     * Keeps the row, so getAllDogsForSync still returns it while getAllDogs hides it.
     */
    @Query("UPDATE dogs SET isDeleted = 1, modifiedAt = :modifiedAt WHERE id = :id")
    suspend fun softDelete(id: Long, modifiedAt: Long)

    /**
     * Returns every row unsorted, soft-deleted ones included.
     */
    @Query("SELECT * FROM dogs")
    suspend fun getAllDogsForSync(): List<Dog>
}
