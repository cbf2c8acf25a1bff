/*
 * Renders one day of the week list as a header row followed by that day's log entries. The header
 * shows a circular day-of-month badge, the localized weekday name and, when there are entries,
 * their count. Below it come either the entries, in ascending timestamp order and each paired with
 * its dog, or an empty-day message. A divider follows every day except the one at index 6.
 */
package net.welvito.cloudhundeschisstracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import net.welvito.cloudhundeschisstracker.data.AppLanguage
import net.welvito.cloudhundeschisstracker.data.Dog
import net.welvito.cloudhundeschisstracker.data.LogEntry

/** Item content of the week view: one day with its header and entries. */
@Composable
internal fun LazyItemScope.WeekDayItemContent(
    dayEntries: List<LogEntry>,
    strings: AppStrings,
    index: Int,
    day: LocalDate,
    today: LocalDate,
    locale: Locale,
    dogs: List<Dog>,
    lang: AppLanguage,
    onEntryClick: (LogEntry) -> Unit,
) {
    Column {
        Row(
            modifier = Modifier.padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Day-of-month bubble, highlighted for today
            Box(
                modifier =
                    Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(
                            if (day == today) {
                                // The same day == today test picks the badge fill here, its text
                                // colour below and the weekday name colour, so today's three
                                // colours always switch together.
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.surfaceVariant
                            },
                        ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = day.dayOfMonth.toString(),
                    color =
                        if (day == today) {
                            MaterialTheme.colorScheme.onPrimary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The weekday is formatted in the passed locale, but only its first character is
            // uppercased, using Locale.ROOT, so a lowercase name such as French "lundi" becomes
            // "Lundi".
            val dayName =
                day.dayOfWeek
                    .getDisplayName(TextStyle.FULL, locale)
                    .replaceFirstChar { it.uppercase(Locale.ROOT) }
            Text(
                text = dayName,
                color =
                    if (day == today) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                style = MaterialTheme.typography.labelMedium,
            )
            // The count appears only for non-empty days; three entries show as "(3)", while an
            // empty day gets no "(0)" because the message below stands in for it.
            if (dayEntries.isNotEmpty()) {
                Text(
                    text = "(" + dayEntries.size + ")",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        if (dayEntries.isEmpty()) {
            Text(
                text = strings.calendarDayEmpty,
                modifier = Modifier.padding(start = 36.dp, bottom = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // sortedBy returns a new ascending copy and leaves dayEntries untouched; entries with
            // equal timestamps keep their incoming order. The dog lookup does a linear scan by id
            // and yields null when no dog matches, and that null is passed on as is.
            dayEntries.sortedBy { it.timestamp }.forEach { entry ->
                val dog = dogs.find { it.id == entry.dogId }
                // The click lambda is remembered with onEntryClick and entry as keys, so the same
                // lambda instance is reused across recompositions until either of them changes.
                CalendarEntryItem(
                    entry,
                    dog,
                    lang,
                    remember(onEntryClick, entry) { { onEntryClick(entry) } },
                    Modifier.padding(start = 36.dp, bottom = 4.dp),
                )
            }
        }
        // Separator between days, not after the last day of the week
        if (index < 6) {
            // With index 0 as the first day, indexes 0 through 5 get a divider and index 6 gets
            // none.
            HorizontalDivider(modifier = Modifier.padding(top = 4.dp))
        }
    }
}
