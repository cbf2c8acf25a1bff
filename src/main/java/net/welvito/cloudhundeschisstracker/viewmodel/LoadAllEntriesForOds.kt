/*
 * Reads every log entry once from the DAO, for ODS export.
 */
package net.welvito.cloudhundeschisstracker.viewmodel

import net.welvito.cloudhundeschisstracker.data.LogEntry

internal suspend fun MainViewModel.loadAllEntriesForOds(): List<LogEntry> {
    return dao.getAllEntriesOnce()
}
