/*
 * Tests the calendar screen on a tall test screen. The week view must put each entry below its own
 * weekday heading; the day view and its arrows must show one day at a time, and the month view
 * must list the chosen day. A CalendarScreen shown on its own must hand a tapped entry to its
 * callback. entriesOfDay must keep a day's first and last millisecond in the device's time zone.
 * Entries are saved through MainViewModel or built as LogEntry values whose timestamps come from
 * millis().
 */
package net.welvito.cloudhundeschisstracker

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import net.welvito.cloudhundeschisstracker.data.EventType
import net.welvito.cloudhundeschisstracker.data.LogEntry
import net.welvito.cloudhundeschisstracker.ui.CalendarScreen
import net.welvito.cloudhundeschisstracker.ui.entriesOfDay
import net.welvito.cloudhundeschisstracker.viewmodel.MainViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Tall enough that the week view composes all seven days at once.
@Config(qualifiers = "w411dp-h1200dp")
@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    /**
     * Uses the full MainActivity, whose bottom bar leads to the calendar.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = resetDatabase()

    /**
     * Converts a local date and time to epoch milliseconds in the JVM's default zone, the same
     * zone the calendar groups by.
     */
    private fun millis(day: LocalDate, time: LocalTime) = day.atTime(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Stores the event type by enum name; id 0 leaves the id to Room on insert.
     */
    private fun entry(day: LocalDate, time: LocalTime, type: EventType = EventType.POOP, id: Long = 0) =
        LogEntry(id = id, timestamp = millis(day, time), latitude = 0.0, longitude = 0.0, eventType = type.name)

    /**
     * Unclipped bounds give a node's real position even when a parent clips it, so headings and
     * entries can be compared vertically.
     */
    private fun top(text: String) = rule.onNodeWithText(text).getUnclippedBoundsInRoot().top

    @Test
    fun showsEachEntryUnderItsDay() {
        // Pairs today with a neighbouring day: Monday with Tuesday, any other day with the day
        // before, e.g. Wednesday with Tuesday, so both fall in the same Monday-to-Sunday week.
        val today = LocalDate.now()
        // Another day of the same week
        val other = if (today.dayOfWeek == DayOfWeek.MONDAY) today.plusDays(1) else today.minusDays(1)
        val vm = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        vm.saveEntry(entry(today, LocalTime.of(8, 15)))
        vm.saveEntry(entry(other, LocalTime.of(9, 30), EventType.PEE))
        rule.onNodeWithText("Kalender").performClick()
        rule.onNodeWithText("Woche").performClick()
        // The UI query idles the main looper, where Room's updates arrive.
        rule.waitUntil(timeoutMillis = 5000) { rule.onAllNodes(hasText("Kot") or hasText("Urin")).fetchSemanticsNodes().size == 2 }
        // Sorted ascending, so first is the earlier day and its heading should come first in the
        // week view.
        val (first, second) = listOf(today, other).sorted()
        val label = mapOf(today to "Kot", other to "Urin")
        val name = { d: LocalDate -> d.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.GERMAN) }
        // Tops of earlier heading, its entry, later heading, its entry; the list equals its sorted
        // copy only if each entry sits below its own heading and above the next.
        val tops = listOf(top(name(first)), top(label[first]!!), top(name(second)), top(label[second]!!))
        assertEquals(tops.sorted(), tops)

        // The day view opens on today, so only today's POOP entry ("Kot") shows.
        rule.onNodeWithText("Tag").performClick()
        rule.onNodeWithText("Kot").assertIsDisplayed()
        rule.onNodeWithText("08:15", substring = true).assertIsDisplayed()
        rule.onNodeWithText("Urin").assertDoesNotExist()
        // The arrows are the only clickable nodes with neither text nor description.
        rule.onAllNodes(hasClickAction() and !hasText("", substring = true) and !hasContentDescription("", substring = true))[if (other < today) 0 else 1]
            .performClick()
        // Index 0 is taken as the arrow back a day and 1 as the arrow forward, picked by whether
        // the other day lies before today.
        rule.onNodeWithText("Urin").assertIsDisplayed()
        rule.onNodeWithText("Kot").assertDoesNotExist()
        // The month view lists the day shown below its grid.
        rule.onNodeWithText("Monat").performClick()
        rule.onNodeWithText("Urin").assertIsDisplayed()
    }

    @Test
    fun tappingAnEntryHandsItToTheCaller() {
        // The main screen opens the edit dialog from this callback; here the screen stands alone.
        val shown = entry(LocalDate.now(), LocalTime.NOON, id = 1)
        var tapped: LogEntry? = null
        // Replaces the activity's content with a bare CalendarScreen holding one entry, whose
        // callback records the tapped entry.
        rule.runOnUiThread { rule.activity.setContent { CalendarScreen(listOf(shown), emptyList()) { tapped = it } } }
        rule.onNodeWithText("Kot").performClick()
        // The callback must hand over the same entry value that was shown.
        assertEquals(shown, tapped)
    }

    @Test
    fun aDayRunsFromItsFirstToItsLastMillisecond() {
        // Daylight saving starts on this day in Europe, so it has 23 hours there.
        val day = LocalDate.of(2025, 3, 30)
        // Four timestamps: the millisecond before the day, its first, its last (LocalTime.MAX
        // loses its nanoseconds in toEpochMilli, leaving the final millisecond) and the next day's
        // first.
        val entries = listOf(
            millis(day, LocalTime.MIN) - 1,
            millis(day, LocalTime.MIN),
            millis(day, LocalTime.MAX),
            millis(day.plusDays(1), LocalTime.MIN),
        ).mapIndexed { i, t -> LogEntry(id = i + 1L, timestamp = t, latitude = 0.0, longitude = 0.0) }
        // The entry one millisecond before midnight belongs to the previous day and so is in
        // neither result.
        assertEquals(listOf(2L, 3L), entriesOfDay(entries, day).map { it.id })
        assertEquals(listOf(4L), entriesOfDay(entries, day.plusDays(1)).map { it.id })
    }
}
