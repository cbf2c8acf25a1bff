package net.welvito.cloudhundeschisstracker.ui

/**
 * File-private choice of granularity for the calendar: one day, one week or one month.
 */
private enum class CalendarViewMode { DAY, WEEK, MONTH }
