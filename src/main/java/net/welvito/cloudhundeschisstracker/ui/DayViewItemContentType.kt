package net.welvito.cloudhundeschisstracker.ui

import net.welvito.cloudhundeschisstracker.data.LogEntry

/**
 * Turns a per-entry content type into an index-based lookup over the same list.
 */
private fun DayViewItemContentType(
    contentType: (LogEntry) -> Any?,
    items: List<LogEntry>
): (Int) -> Any? = { index -> contentType(items[index]) }
