/*
 * Tests the entry list and the entry editor: adding, editing, deleting, sharing, filtering and
 * sorting, date checks, and the pee-specific choices. Rows are written straight to Room through
 * the LogDao and read back with getAllEntriesForSync, which also returns rows flagged as deleted.
 * UI checks wait for text because Room's updates reach the Compose tree later. Times are written
 * and parsed as "dd.MM.yyyy HH:mm" with a German locale, the form the editor shows.
 */
package net.welvito.cloudhundeschisstracker

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import net.welvito.cloudhundeschisstracker.data.AppDatabase
import net.welvito.cloudhundeschisstracker.data.EventType
import net.welvito.cloudhundeschisstracker.data.FilterState
import net.welvito.cloudhundeschisstracker.data.LogEntry
import net.welvito.cloudhundeschisstracker.viewmodel.MainViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EntriesTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = resetDatabase()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Goes to the same database the activity uses, so rows inserted here show up in its list.
     */
    private val dao get() = AppDatabase.getDatabase(app).logDao()
    /**
     * SimpleDateFormat uses the JVM's default zone, so these times match the local times the
     * editor displays.
     */
    private val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
    private fun at(text: String) = fmt.parse(text)!!.time
    private fun rows() = runBlocking { dao.getAllEntriesForSync() }

    /**
     * Inserts all entries, then waits only for the last one's comment to appear, so the list has
     * caught up with the whole batch.
     */
    private fun insert(vararg entries: LogEntry) {
        runBlocking { entries.forEach { dao.insert(it) } }
        waitForText(entries.last().comment)
    }

    /**
     * Exact text match, unlike a substring search, so "alt" does not match longer texts.
     */
    private fun waitForText(text: String) = rule.waitUntil(5000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolls the node with this label into view and returns it, for text entry or an assertion.
     */
    private fun field(label: String) = rule.onNodeWithText(label).performScrollTo()
    private fun chip(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()

    /**
     * The button carries "Neuer Eintrag" as its description; the dialog title shows the same words
     * as text, which proves the editor opened.
     */
    private fun openNewEntry() {
        rule.onNodeWithContentDescription("Neuer Eintrag").performClick()
        rule.onNodeWithText("Neuer Eintrag").assertExists()
    }

    private fun entry(comment: String, time: String, type: EventType = EventType.POOP) =
        LogEntry(timestamp = at(time), latitude = 52.5, longitude = 13.4, eventType = type.name, comment = comment)

    @Test
    fun addsAnEntry() {
        openNewEntry()
        field("Datum/Zeit (dd.MM.yyyy HH:mm)").performTextReplacement("03.02.2024 10:15")
        chip("💩 Kot")
        chip("Weich")
        chip("Braun")
        field("Kommentar").performTextReplacement("im Park")
        rule.onNodeWithText("Speichern").performClick()

        waitForText("im Park")
        rule.onNodeWithText("Fest, Weich · Braun").assertExists()
        val row = rows().single()
        assertEquals(at("03.02.2024 10:15"), row.timestamp)
        assertEquals("POOP", row.eventType)
        assertEquals("FEST,WEICH", row.consistency)
        assertEquals("im Park", row.comment)
        // Saving must set a modification time and a server id, which the sync relies on.
        assertTrue(row.modifiedAt > 0 && row.serverId.isNotEmpty())
    }

    @Test
    fun editsAnEntry() {
        insert(entry("alt", "03.02.2024 10:15").copy(address = "Hauptstr. 1"))
        val before = rows().single()
        rule.onNodeWithText("alt").performClick()

        rule.onNodeWithText("Eintrag bearbeiten").assertExists()
        field("Datum/Zeit (dd.MM.yyyy HH:mm)").assert(hasText("03.02.2024 10:15"))
        field("Kommentar").assert(hasText("alt")).performTextReplacement("neu")
        rule.onNodeWithText("Speichern").performClick()

        waitForText("neu")
        val after = rows().single()
        // Only the comment, modifiedAt and serverId may change; the address and every other field
        // must survive the edit unchanged.
        assertEquals(before.copy(comment = "neu", modifiedAt = after.modifiedAt, serverId = after.serverId), after)
        assertTrue(after.modifiedAt > 0 && after.serverId.isNotEmpty())
    }

    @Test
    fun deletesAnEntry() {
        insert(entry("weg", "03.02.2024 10:15"))
        rule.onNodeWithContentDescription("Löschen").performClick()

        waitForText("Noch keine Einträge.\nTippe auf den Button!")
        val row = rows().single()
        assertTrue(row.isDeleted && row.modifiedAt > 0)
    }

    @Test
    fun sharesAnEntry() {
        // Consistency stored as "FEST, WEICH", with a space after the comma, must still come out
        // as "Fest, Weich", and the two colours as "Braun, Rot".
        insert(entry("geteilt", "03.02.2024 10:15").copy(consistency = "FEST, WEICH", poopColor = "BRAUN,ROT"))
        rule.onNodeWithContentDescription("Teilen").performClick()

        // The share action starts a chooser, recorded by the application's shadow; the send intent
        // is packed inside it.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra(String) is deprecated in newer APIs, but it works on every version
        // the test runs against.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        listOf("Datum: 03.02.2024 10:15", "Typ: 💩 Kot", "Konsistenz: Fest, Weich", "Farbe: Braun, Rot", "Kommentar: geteilt")
            .forEach { assertTrue(text, it in text) }
    }

    @Test
    fun filtersAndSorts() {
        insert(entry("k1", "01.02.2024 08:00"))
        // Newer entries that arrive while the list is shown (as a sync brings them) show on top.
        insert(entry("u1", "02.02.2024 08:00", EventType.PEE), entry("u2", "03.02.2024 08:00", EventType.PEE))
        rule.onNodeWithText("Filter").performClick()
        rule.onNodeWithText("Urin").performClick()
        rule.onNodeWithText("Älteste zuerst").performClick()
        rule.onNodeWithText("Filter").performClick()

        // Waits until k1 has left the list, the sign that the filter has been applied.
        rule.waitUntil(5000) { rule.onAllNodes(hasText("k1")).fetchSemanticsNodes().isEmpty() }
        fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
        assertTrue(top("u1") < top("u2"))
    }

    @Test
    fun filterDatesAreWholeDaysAndSortFollowsTheFlag() {
        // West of UTC, where the picker's UTC midnight falls on the day before.
        val deviceZone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            val zone = ZoneId.systemDefault()
            // Start of a local day in New York, plus an optional offset in milliseconds.
            fun local(day: String, plusMillis: Long = 0) =
                LocalDate.parse(day).atStartOfDay(zone).toInstant().toEpochMilli() + plusMillis
            // The value a date picker reports for a day: its midnight in UTC, which in New York is
            // still the evening before.
            fun picked(day: String) = LocalDate.parse(day).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            // Entry 1 is one millisecond before 3 Feb, entry 2 starts 3 Feb, entry 3 is the last
            // millisecond of 4 Feb (86,399,999 ms is one day less one ms), and entry 4 starts 5
            // Feb.
            val entries = listOf(
                local("2024-02-03", -1), local("2024-02-03"), local("2024-02-04", 86_399_999), local("2024-02-05"),
            ).mapIndexed { i, t -> LogEntry(id = i + 1L, timestamp = t, latitude = 0.0, longitude = 0.0) }
            val range = FilterState(dateFrom = picked("2024-02-03"), dateTo = picked("2024-02-04"))

            // The range must take in both picked days whole, so only entries 2 and 3 pass, newest
            // first by default and oldest first with sortAscending.
            assertEquals(listOf(3L, 2L), MainViewModel.applyFilter(entries, range).map { it.id })
            assertEquals(listOf(2L, 3L), MainViewModel.applyFilter(entries, range.copy(sortAscending = true)).map { it.id })

            // The filter chips must show the picked days, not the days before them in local time.
            ViewModelProvider(rule.activity)[MainViewModel::class.java].setFilter(range)
            rule.onNodeWithText("Filter").performClick()
            rule.onNodeWithText("Von: 03.02.24").assertExists()
            rule.onNodeWithText("Bis: 04.02.24").assertExists()
        } finally {
            TimeZone.setDefault(deviceZone)
        }
    }

    @Test
    fun saveNeedsAValidDate() {
        openNewEntry()
        val date = field("Datum/Zeit (dd.MM.yyyy HH:mm)")
        listOf("", "31.02.2024 10:00", "03.02.2024 10:00 Uhr").forEach {
            date.performTextReplacement(it)
            rule.onNodeWithText("Speichern").assertIsNotEnabled()
        }
        date.performTextReplacement("29.02.2024 23:59")
        rule.onNodeWithText("Speichern").assertIsEnabled()
    }

    @Test
    fun peeChoicesRoundTripThroughCardAndShare() {
        openNewEntry()
        chip("💦 Urin")
        chip("Trüb")
        chip("Rot")
        chip("Lang")
        field("Kommentar").performTextReplacement("pipi")
        rule.onNodeWithText("Speichern").performClick()

        waitForText("pipi")
        val row = rows().single()
        assertEquals(listOf("TRUEB", "GELB,ROT", "LANG"), listOf(row.consistency, row.peeColor, row.peeTime))
        rule.onNodeWithText("Trüb · Gelb, Rot").assertExists()
        rule.onNodeWithContentDescription("Teilen").performClick()
        @Suppress("DEPRECATION")
        val text = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, "Trübung: Trüb" in text && "Farbe: Gelb, Rot" in text)
    }
}
