package net.welvito.cloudhundeschisstracker.viewmodel

import net.welvito.cloudhundeschisstracker.data.LogEntry

/**
 * Oldest first; equal timestamps compare as 0, so a stable sort keeps their existing order.
 */
private class ByTimestampAscending : Comparator<LogEntry> {
    override fun compare(a: LogEntry, b: LogEntry): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
