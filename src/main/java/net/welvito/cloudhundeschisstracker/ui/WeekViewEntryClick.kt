package net.welvito.cloudhundeschisstracker.ui

import net.welvito.cloudhundeschisstracker.data.LogEntry

/**
 * Each call returns a fresh lambda bound to this one entry.
 */
private fun WeekViewEntryClick(onEntryClick: (LogEntry) -> Unit, entry: LogEntry): () -> Unit =
    { onEntryClick(entry) }
