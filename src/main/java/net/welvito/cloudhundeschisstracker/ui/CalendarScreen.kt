package net.welvito.cloudhundeschisstracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.welvito.cloudhundeschisstracker.data.AppLanguage
import net.welvito.cloudhundeschisstracker.data.Dog
import net.welvito.cloudhundeschisstracker.data.LogEntry

/**
 * File-private choice of granularity for the calendar: one day, one week or one month.
 */
private enum class CalendarViewMode { DAY, WEEK, MONTH }

/**
 * Uses the entry id as the lazy-list key, so ids must be unique within one list.
 */
private val DayViewEntryKey = { entry: LogEntry -> entry.id }

/**
 * Builds the lazy-list item content for one day's entries, rendered as CalendarEntryItem rows.
 */
private fun DayViewItemContent(
    items: List<LogEntry>,
    dogs: List<Dog>,
    language: AppLanguage,
    onEntryClick: (LogEntry) -> Unit
): @Composable LazyItemScope.(Int) -> Unit {
    return { index: Int ->
        val entry = items[index]
        // Linear search for each item. The dog is null when no dog has a matching id.
        val dog = dogs.find { it.id == entry.dogId }
        // The click lambda is remembered per entry and callback, so it is rebuilt only when either
        // of them changes.
        CalendarEntryItem(
            entry = entry,
            dog = dog,
            language = language,
            onClick = remember(onEntryClick, entry) { { onEntryClick(entry) } }
        )
    }
}

/**
 * Turns a per-entry content type into an index-based lookup over the same list.
 */
private fun DayViewItemContentType(
    contentType: (LogEntry) -> Any?,
    items: List<LogEntry>
): (Int) -> Any? = { index -> contentType(items[index]) }

/**
 * Turns a per-entry key into an index-based key. The index must be within items.
 */
private fun DayViewItemKey(key: (LogEntry) -> Any, items: List<LogEntry>): (Int) -> Any =
    { index -> key(items[index]) }

/**
 * Gives every item a null content type, so all items share one type.
 */
private val DayViewNoItem: (Any) -> Any? = { _ -> null }

/**
 * Each call returns a fresh lambda bound to this one entry.
 */
private fun WeekViewEntryClick(onEntryClick: (LogEntry) -> Unit, entry: LogEntry): () -> Unit =
    { onEntryClick(entry) }

/**
 * Sorts oldest first by timestamp. Equal timestamps keep their input order only under a stable
 * sort.
 */
private val WeekViewTimestampComparator = Comparator { a: LogEntry, b: LogEntry ->
    a.timestamp.compareTo(b.timestamp)
}

@Composable
fun CalendarScreen(entries: List<LogEntry>, dogs: List<Dog>, onEntryClick: (LogEntry) -> Unit) {
    TODO()
}

@Composable
fun CalendarEntryItem(entry: LogEntry, dog: Dog?, language: AppLanguage, onClick: () -> Unit, modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier) {
    TODO()
}
