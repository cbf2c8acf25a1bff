package net.welvito.cloudhundeschisstracker.viewmodel

import net.welvito.cloudhundeschisstracker.data.LogEntry

private class ByTimestampDescending : Comparator<LogEntry> {
    override fun compare(a: LogEntry, b: LogEntry): Int {
        // Swapping the arguments avoids negating the result, which would overflow for
        // Int.MIN_VALUE.
        return compareValues(b.timestamp, a.timestamp)
    }
}
