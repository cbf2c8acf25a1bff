/*
 * Room access to log_entries: newest-first reads as a live Flow or one-shot lists, server-id
 * lookups for sync, and plain and soft deletes.
 */
package net.welvito.cloudhundeschisstracker.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface LogDao {
    @Query("SELECT * FROM log_entries ORDER BY timestamp DESC")
    fun getAllEntries(): Flow<List<LogEntry>>

    @Query("SELECT * FROM log_entries ORDER BY timestamp DESC")
    suspend fun getAllEntriesOnce(): List<LogEntry>

    /**
     * Soft-deleted rows are skipped, so these return null.
     */
    @Query("SELECT * FROM log_entries WHERE serverId = :serverId AND isDeleted = 0 LIMIT 1")
    suspend fun getByServerId(serverId: String): LogEntry?

    @Query("SELECT * FROM log_entries ORDER BY timestamp DESC")
    suspend fun getAllEntriesForSync(): List<LogEntry>

    /**
     * Matches null and the empty-string default alike.
     */
    @Query("SELECT * FROM log_entries WHERE serverId IS NULL OR serverId = ''")
    suspend fun getEntriesWithoutServerId(): List<LogEntry>

    @Insert
    suspend fun insert(entry: LogEntry)

    @Update
    suspend fun update(entry: LogEntry)

    @Delete
    suspend fun delete(entry: LogEntry)

    /**
     * Flags the row instead of removing it; the unfiltered getAll queries still return it.
     */
    @Query("UPDATE log_entries SET isDeleted = 1, modifiedAt = :modifiedAt WHERE id = :id")
    suspend fun softDelete(id: Long, modifiedAt: Long)
}
