package net.welvito.cloudhundeschisstracker.ui

import net.welvito.cloudhundeschisstracker.data.LogEntry

/**
 * Sorts oldest first by timestamp. Equal timestamps keep their input order only under a stable
 * sort.
 */
private val WeekViewTimestampComparator = Comparator { a: LogEntry, b: LogEntry ->
    a.timestamp.compareTo(b.timestamp)
}
