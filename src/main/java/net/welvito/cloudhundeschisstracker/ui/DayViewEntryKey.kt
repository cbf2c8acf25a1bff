package net.welvito.cloudhundeschisstracker.ui

import net.welvito.cloudhundeschisstracker.data.LogEntry

/**
 * Uses the entry id as the lazy-list key, so ids must be unique within one list.
 */
private val DayViewEntryKey = { entry: LogEntry -> entry.id }
