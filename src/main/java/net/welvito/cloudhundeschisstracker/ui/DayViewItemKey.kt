package net.welvito.cloudhundeschisstracker.ui

import net.welvito.cloudhundeschisstracker.data.LogEntry

/**
 * Turns a per-entry key into an index-based key. The index must be within items.
 */
private fun DayViewItemKey(key: (LogEntry) -> Any, items: List<LogEntry>): (Int) -> Any =
    { index -> key(items[index]) }
