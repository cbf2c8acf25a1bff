package net.welvito.cloudhundeschisstracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.welvito.cloudhundeschisstracker.data.AppLanguage
import net.welvito.cloudhundeschisstracker.data.Dog
import net.welvito.cloudhundeschisstracker.data.LogEntry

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
