/*
 * Shows logged entries in a day, week or month view picked by chips, with arrows that step the
 * shown date and a title that names the period. One remembered date, shownDay, drives all three
 * views. The day view lists that date's entries by time. The week view lists the seven days from
 * the Monday of its week. The month view shows a grid of the month above the shown day's entries,
 * and tapping a cell moves shownDay. Every view, the grid dots included, turns a date into a
 * millisecond range through entriesOfDay, and the small top-level lambdas and factories supply
 * keys, content types and item content to the lazy lists.
 */
package net.welvito.cloudhundeschisstracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import net.welvito.cloudhundeschisstracker.data.AppLanguage
import net.welvito.cloudhundeschisstracker.data.Dog
import net.welvito.cloudhundeschisstracker.data.EventType
import net.welvito.cloudhundeschisstracker.data.LogEntry

/**
 * Which view is shown. It also sets the unit the arrows step by and the pattern of the period
 * title.
 */
private enum class CalendarViewMode { DAY, WEEK, MONTH }

/**
 * Entries are keyed by id in both the day list and the month list, and Compose's lazy lists reject
 * duplicate keys, so ids must be unique within one day's entries.
 */
private val DayViewEntryKey = { entry: LogEntry -> entry.id }

/**
 * Builds index-based item content for the items(count = ...) overload. The index picks the entry,
 * and the dog is looked up by dogId. The click lambda is remembered per onEntryClick and entry, so
 * recomposition reuses it while neither changes.
 */
private fun DayViewItemContent(
    items: List<LogEntry>,
    dogs: List<Dog>,
    language: AppLanguage,
    onEntryClick: (LogEntry) -> Unit
): @Composable LazyItemScope.(Int) -> Unit {
    return { index: Int ->
        val entry = items[index]
        // A linear search per item; null when no dog has the entry's dogId, and the item then
        // shows no name.
        val dog = dogs.find { it.id == entry.dogId }
        CalendarEntryItem(
            entry = entry,
            dog = dog,
            language = language,
            onClick = remember(onEntryClick, entry) { { onEntryClick(entry) } }
        )
    }
}

/**
 * Turns an entry-based content type into the index-based form that items(count) expects. Each call
 * reads items at that index, so this must be the same list whose size is passed as count.
 */
private fun DayViewItemContentType(
    contentType: (LogEntry) -> Any?,
    items: List<LogEntry>
): (Int) -> Any? = { index -> contentType(items[index]) }

/**
 * Index-based key for items(count): with DayViewEntryKey, index 2 gives the id of the third entry
 * in items.
 */
private fun DayViewItemKey(key: (LogEntry) -> Any, items: List<LogEntry>): (Int) -> Any =
    { index -> key(items[index]) }

/**
 * Gives every entry the content type null, so all day-view rows count as one type.
 */
private val DayViewNoItem: (Any) -> Any? = { _ -> null }

/**
 * Click handler for one entry in the month view's list. Each call makes a new lambda, unlike the
 * remembered one in the day view.
 */
private fun WeekViewEntryClick(onEntryClick: (LogEntry) -> Unit, entry: LogEntry): () -> Unit =
    { onEntryClick(entry) }

/**
 * Ascending by timestamp. Both the day view and the month view's list sort with it, and because
 * sortedWith is stable, entries with equal timestamps keep their input order.
 */
private val WeekViewTimestampComparator = Comparator { a: LogEntry, b: LogEntry ->
    a.timestamp.compareTo(b.timestamp)
}

/**
 * The entries on [day] in the device's time zone: from the first millisecond of the day up to, not
 * including, the first millisecond of the next. Both bounds come from the calendar rather than from
 * 24 hours, so a day with a daylight-saving change keeps its 23 or 25 hours.
 */
internal fun entriesOfDay(entries: List<LogEntry>, day: LocalDate): List<LogEntry> {
    // The zone is read on each call, so a change of the device's zone applies to the next
    // filtering.
    val zone = ZoneId.systemDefault()
    val start = day.atStartOfDay(zone).toInstant().toEpochMilli()
    // Example: on a day when clocks go forward, end minus start is 82,800,000 ms (23 × 3,600,000)
    // rather than 86,400,000.
    val end = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    // The range is half-open, so an entry at exactly midnight belongs to the day that starts
    // there, not to the day before.
    return entries.filter { it.timestamp >= start && it.timestamp < end }
}

/**
 * Day, week and month views of the given entries. The shown date is kept across the modes, so a
 * day picked in the month view is the one the day view opens on.
 */
@Composable
fun CalendarScreen(entries: List<LogEntry>, dogs: List<Dog>, onEntryClick: (LogEntry) -> Unit) {
    val strings = LocalAppStrings.current
    val lang = LocalAppLanguage.current
    // Day and month names follow the app language, not the device's.
    val locale = if (lang == AppLanguage.EN) Locale.ENGLISH else Locale.GERMAN
    // Read on every recomposition, so after midnight the today marks move on the next
    // recomposition, while the remembered shownDay stays where it was.
    val today = LocalDate.now()
    // Both values are kept with remember only, so they return to the day view on today whenever
    // this composable leaves the composition.
    var mode by remember { mutableStateOf(CalendarViewMode.DAY) }
    var shownDay by remember { mutableStateOf(today) }
    // Weeks start on Monday.
    val weekStart = shownDay.minusDays(shownDay.dayOfWeek.value - 1L)

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            listOf(
                CalendarViewMode.DAY to strings.calendarModeDay,
                CalendarViewMode.WEEK to strings.calendarModeWeek,
                CalendarViewMode.MONTH to strings.calendarModeMonth,
            ).forEach { (m, label) ->
                FilterChip(selected = mode == m, onClick = { mode = m }, label = { Text(label) })
            }
        }
        // Example of the week start: for a Sunday, dayOfWeek.value is 7, so weekStart is six days
        // earlier; for a Monday it is the same day.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The arrows move by one unit of the mode: a day, a week or a month.
            val step = { forward: Boolean ->
                val n = if (forward) 1L else -1L
                shownDay = when (mode) {
                    CalendarViewMode.DAY -> shownDay.plusDays(n)
                    // A week step moves shownDay by seven days, so weekStart, which is derived
                    // from it, also moves by exactly one week.
                    CalendarViewMode.WEEK -> shownDay.plusWeeks(n)
                    // plusMonths clamps to the last valid day. Stepping forward from 31 January
                    // gives 28 or 29 February, and stepping back from there gives the 28th or 29th
                    // of January, not the 31st.
                    CalendarViewMode.MONTH -> shownDay.plusMonths(n)
                }
            }
            IconButton(onClick = { step(false) }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
            }
            val period = when (mode) {
                // EEEE is the full weekday name in the app's locale, followed by the numeric date.
                CalendarViewMode.DAY ->
                    shownDay.format(DateTimeFormatter.ofPattern("EEEE, dd.MM.yyyy", locale))
                // Monday to Sunday of shownDay's week. Only the end date carries the year, and
                // neither part needs the locale because both are all digits.
                CalendarViewMode.WEEK ->
                    weekStart.format(DateTimeFormatter.ofPattern("dd.MM.")) + " – " +
                        weekStart.plusDays(6).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                // MMMM is the full month name in the app's locale.
                CalendarViewMode.MONTH ->
                    shownDay.format(DateTimeFormatter.ofPattern("MMMM yyyy", locale))
            }
            Text(
                text = period,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleSmall,
                // Today is marked in the day view by the period itself; the week and month views
                // mark its day.
                color = if (mode == CalendarViewMode.DAY && shownDay == today) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurface
                }
            )
            IconButton(onClick = { step(true) }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
            }
        }

        // Each branch builds its own LazyColumn, so switching modes starts a new list with its own
        // scroll position.
        when (mode) {
            CalendarViewMode.DAY -> {
                // Filtered, then sorted, so the list runs from the earliest to the latest entry of
                // the day.
                val dayEntries = entriesOfDay(entries, shownDay).sortedWith(WeekViewTimestampComparator)
                // An empty day shows one centred text in place of the list.
                if (dayEntries.isEmpty()) {
                    DayEmptyText(strings)
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The key, content type and content factories all index the same
                        // dayEntries that sets count, so they stay in step.
                        items(
                            count = dayEntries.size,
                            key = DayViewItemKey(DayViewEntryKey, dayEntries),
                            contentType = DayViewItemContentType(DayViewNoItem, dayEntries),
                            itemContent = DayViewItemContent(dayEntries, dogs, lang, onEntryClick)
                        )
                    }
                }
            }
            CalendarViewMode.WEEK -> {
                // The week view always lists seven day rows, even for an empty week. Each row gets
                // its day's entries in the order they have in entries, unsorted here.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
                ) {
                    // Index 0 is Monday and 6 is Sunday, since weekStart is always a Monday.
                    items(7) { index ->
                        val day = weekStart.plusDays(index.toLong())
                        WeekDayItemContent(
                            dayEntries = entriesOfDay(entries, day),
                            strings = strings,
                            index = index,
                            day = day,
                            today = today,
                            locale = locale,
                            dogs = dogs,
                            lang = lang,
                            onEntryClick = onEntryClick,
                        )
                    }
                }
            }
            CalendarViewMode.MONTH -> {
                // The list below the grid holds only shownDay's entries, so tapping a grid cell
                // refills it.
                val dayEntries = entriesOfDay(entries, shownDay).sortedWith(WeekViewTimestampComparator)
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The grid is a single lazy item, so it scrolls away with the entries instead
                    // of staying pinned.
                    item {
                        // A tapped day becomes shownDay while the mode stays MONTH, which moves
                        // the filled cell and changes the list below. Switching to the day view
                        // afterwards opens on that day.
                        MonthGrid(
                            entries = entries,
                            shownDay = shownDay,
                            today = today,
                            locale = locale,
                            onDayClick = { shownDay = it }
                        )
                    }
                    if (dayEntries.isEmpty()) {
                        item { DayEmptyText(strings) }
                    } else {
                        // Uses the entry-based items overload with the same id key as the day
                        // view.
                        items(dayEntries, key = DayViewEntryKey) { entry ->
                            CalendarEntryItem(
                                entry = entry,
                                dog = dogs.find { it.id == entry.dogId },
                                language = lang,
                                onClick = WeekViewEntryClick(onEntryClick, entry)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared by the day view and the month list whenever the shown day has no entries.
 */
@Composable
private fun DayEmptyText(strings: AppStrings) {
    Text(
        text = strings.calendarDayEmpty,
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * The month of [shownDay] as rows of seven days from Monday. The shown day is filled, today is
 * ringed, and a dot marks the days that have entries.
 */
@Composable
private fun MonthGrid(
    entries: List<LogEntry>,
    shownDay: LocalDate,
    today: LocalDate,
    locale: Locale,
    onDayClick: (LocalDate) -> Unit
) {
    // Every cell is derived from the 1st of the month, so shownDay's own day number only decides
    // which cell is filled.
    val first = shownDay.withDayOfMonth(1)
    // Empty cells before the first and after the last day fill the first and last week.
    val leading = first.dayOfWeek.value - 1
    // The number of cells up to and including the last day. The blanks after it are not counted
    // here; the row loop supplies them.
    val cells = leading + first.lengthOfMonth()
    Column {
        Row {
            // The header runs Monday to Sunday, matching the leading offset, and shows short names
            // in the app's locale.
            DayOfWeek.entries.forEach { dow ->
                Text(
                    text = dow.getDisplayName(TextStyle.SHORT, locale),
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        // This rounds up to whole weeks. Example: a 31-day month that starts on a Wednesday has
        // leading 2 and cells 33, and (33 + 6) / 7 gives 5 rows.
        for (week in 0 until (cells + 6) / 7) {
            Row {
                for (column in 0 until 7) {
                    // Maps a cell to a day number. With leading 2, week 0 gives 1 in column 2, and
                    // 0 and -1 in columns 1 and 0; the check below turns those into blanks.
                    val dayOfMonth = week * 7 + column - leading + 1
                    if (dayOfMonth < 1 || dayOfMonth > first.lengthOfMonth()) {
                        // A weighted Spacer keeps a blank cell as wide as a day cell, so the
                        // columns line up with the header.
                        Spacer(modifier = Modifier.weight(1f))
                        continue
                    }
                    val day = first.withDayOfMonth(dayOfMonth)
                    // The dot comes from filtering the whole list for this one day, repeated for
                    // every cell of the month on each recomposition.
                    val hasEntries = entriesOfDay(entries, day).isNotEmpty()
                    // Padding comes before clip and background, so the filled circle sits inside a
                    // 2 dp margin. Clickable comes after clip, so the touch ripple stays within
                    // the circle.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .padding(2.dp)
                            .clip(CircleShape)
                            .background(
                                if (day == shownDay) MaterialTheme.colorScheme.primaryContainer
                                else Color.Transparent
                            )
                            .border(
                                width = 1.dp,
                                color = if (day == today) MaterialTheme.colorScheme.primary else Color.Transparent,
                                shape = CircleShape
                            )
                            .clickable { onDayClick(day) },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = dayOfMonth.toString(),
                            color = if (day == today) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // The dot is always laid out and only coloured when the day has entries,
                        // so every cell keeps the same height and the numbers line up.
                        Box(
                            modifier = Modifier
                                .size(5.dp)
                                .clip(CircleShape)
                                .background(if (hasEntries) MaterialTheme.colorScheme.primary else Color.Transparent)
                        )
                    }
                }
            }
        }
    }
}

/** One entry: time, emoji, type label and the dog's name when it has one. */
@Composable
fun CalendarEntryItem(entry: LogEntry, dog: Dog?, language: AppLanguage, onClick: () -> Unit, modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier) {
    // An unknown type string falls back to POOP, as in the list's card, so a bad row still shows.
    val eventType = remember(entry.eventType) {
        // runCatching catches the exception valueOf throws for a name with no matching constant.
        // The result is remembered per eventType string, so the lookup reruns only when that
        // string changes.
        runCatching { EventType.valueOf(entry.eventType) }.getOrDefault(EventType.POOP)
    }
    // Keyed only on the timestamp, so a change of the device's zone does not reformat an item that
    // stays composed.
    val time = remember(entry.timestamp) {
        Instant.ofEpochMilli(entry.timestamp).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("HH:mm"))
    }
    // The whole card is the click target. The caller's modifier is applied before fillMaxWidth.
    Card(onClick = onClick, modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(time, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            Text(eventType.emoji, style = MaterialTheme.typography.titleMedium)
            // The weight lets the label take the remaining width, which pushes the dog's name to
            // the end of the row.
            Text(eventType.label(language), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            if (dog != null) {
                Text(dog.name, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
