/*
 * Drives MainActivity's settings screen under Robolectric and checks the results through the
 * activity's MainViewModel and the Room DAOs. It covers dogs being added, edited and deleted,
 * backup zips being written and restored, language and appearance switches surviving a new view
 * model, and the about section. Tests either click Compose nodes found by their German texts or
 * call the view model directly, then poll with until so coroutines and flows can settle. seed,
 * pick and backupZip supply rows and files. tearDown clears process-wide caches so each test opens
 * its own database.
 */
package net.welvito.cloudhundeschisstracker

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import net.welvito.cloudhundeschisstracker.data.AppDatabase
import net.welvito.cloudhundeschisstracker.data.AppLanguage
import net.welvito.cloudhundeschisstracker.data.Dog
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
class SettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = resetDatabase()

    /**
     * Lazy because rule.activity only exists once the rule has launched it; keying the provider to
     * the activity yields the MainViewModel stored for that activity, so its flows follow what the
     * screen does.
     */
    private val vm by lazy { ViewModelProvider(rule.activity)[MainViewModel::class.java] }
    private val app by lazy { vm.getApplication<Application>() }

    private fun openSettings() = rule.onNodeWithContentDescription("Einstellungen").performClick()
    private fun text(t: String): SemanticsNodeInteraction = rule.onNodeWithText(t).performScrollTo()
    /**
     * Counts all matching nodes instead of using onNodeWithText, which would fail at once while
     * the text is still missing or fail when more than one node matches.
     */
    private fun waitForText(t: String) = until { rule.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty() }
    // waitForIdle runs the main looper, where the view model's coroutines and Room's flows resume.
    private fun until(condition: () -> Boolean) = rule.waitUntil(5000) { rule.waitForIdle(); condition() }
    /**
     * Runs DAO suspend calls on the IO dispatcher and blocks the test until they return, keeping
     * queries off the main thread.
     */
    private fun <T> db(block: suspend () -> T) = runBlocking(Dispatchers.IO) { block() }

    /** Reads what a new view model starts with, as after a restart. */
    private fun <T> restarted(read: (MainViewModel) -> T): T =
        MainViewModel(app).let { read(it).also { _ -> it.viewModelScope.cancel() } }

    /** A dog and an entry with every field set, both with a photo; returns them as stored. */
    private fun seed(): Pair<LogEntry, Dog> {
        // Both photos go into the external pictures folder. Their texts, dog and entry, are what
        // the restore test later reads back.
        val pics = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.apply { mkdirs() }
        val dogPhoto = File(pics, "DOG_1.jpg").apply { writeText("dog") }
        // The race, and the entry's comment below, contain commas, quotes and a line break, so a
        // backup round trip only matches if the CSV quoting keeps them.
        vm.saveDog(Dog(name = "Bello", gender = "FEMALE", age = 4, race = "Mops, \"klein\"", photoPath = dogPhoto.path))
        // saveDog returns before the row exists; waiting for the dogs flow provides the generated
        // id that the entry below refers to.
        until { vm.dogs.value.isNotEmpty() }
        vm.saveEntry(LogEntry(timestamp = 1_700_000_000_000L, latitude = 52.5200123, longitude = 13.4049,
            eventType = "MEDS", consistency = "WEICH", poopSize = "SMALL", poopColor = "BRAUN,GRUEN", peeColor = "KLAR",
            peeTime = "MORNING", photoPath = File(pics, "IMG_1.jpg").apply { writeText("entry") }.path,
            address = "Weg 1, Berlin", comment = "a, \"b\"\nc", dogId = vm.dogs.value[0].id, medAmount = "1",
            medType = "Wurmkur", foodAmount = "200 g", foodType = "Trocken"))
        until { vm.filteredEntries.value.isNotEmpty() }
        // Returns the rows as stored, with ids, serverId and modifiedAt filled in by saving;
        // single fails if more than one row was written.
        return db { vm.dao.getAllEntriesOnce().single() to vm.dogDao.getAllDogsOnce().single() }
    }

    /** Answers the picker the screen has just started with this file. */
    private fun pick(file: File) = shadowOf(rule.activity).run {
        // peek leaves the started intent in place; receiveResult answers it with RESULT_OK and a
        // file URI, as if the user had chosen that file.
        receiveResult(peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun backupZip(): File {
        var zip: File? = null
        // createBackup hands a share intent to the callback, and the test looks for the zip under
        // cacheDir/exports by the stream URI's last path segment.
        vm.createBackup { zip = File(app.cacheDir, "exports/" + it.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment) }
        until { zip != null }
        return zip!!
    }

    @Test
    fun dogsAreAddedEditedAndDeleted() {
        openSettings()
        rule.onNodeWithText("Noch keine Hunde eingetragen.").assertIsDisplayed()
        rule.onNodeWithText("+ Hund hinzufügen").performClick()
        rule.onNodeWithText("Name *").performTextInput("Bello")
        rule.onNodeWithText("🖼️ Galerie").performClick()
        pick(File(app.cacheDir, "pick.jpg").apply { writeText("photo") })
        rule.onNodeWithText("Speichern").performClick()
        waitForText("Bello")
        // Reading the stored photoPath shows that the picked file's contents reached the dog's
        // photo.
        assertEquals("photo", File(vm.dogs.value.single().photoPath).readText())
        rule.onNodeWithText("Bello").performClick()
        // hasSetTextAction narrows the match to the editable name field, since the text Bello can
        // appear on more than one node.
        rule.onNode(hasText("Bello") and hasSetTextAction()).performTextReplacement("Rex")
        rule.onNodeWithText("Speichern").performClick()
        waitForText("Rex")
        assertEquals(listOf("Rex"), vm.dogs.value.map { it.name })
        rule.onNodeWithContentDescription("Löschen").performClick()
        waitForText("Noch keine Hunde eingetragen.")
        // Deleting only flags the dog: its row stays in the table while the screen shows the
        // empty-list text again.
        assertTrue(db { vm.dogDao.getAllDogsOnce().single().isDeleted })
    }

    @Test
    fun backupZipHoldsCsvsAndPhotos() {
        seed()
        openSettings()
        text("💾 Backup erstellen & teilen").performClick()
        waitForText("Teilen")
        rule.onNodeWithText("Teilen").performClick()
        // The share button starts a chooser, and its wrapped EXTRA_INTENT carries the zip's URI.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val zip = File(app.cacheDir, "exports/" + uri.lastPathSegment)
        val names = ZipInputStream(zip.inputStream()).use { z -> generateSequence { z.nextEntry?.name }.toList() }
        // The order is fixed: both CSVs first, then each photo under a folder per kind, named like
        // the seeded files.
        assertEquals(listOf("entries.csv", "dogs.csv", "photos/entries/IMG_1.jpg", "photos/dogs/DOG_1.jpg"), names)
    }

    @Test
    fun restoreBringsEveryFieldBack() {
        val (entry, dog) = seed()
        val zip = backupZip()
        // With the tables emptied and both photos deleted, everything checked below must come from
        // the zip.
        db { AppDatabase.getDatabase(app).clearAllTables() }
        File(entry.photoPath).delete()
        File(dog.photoPath).delete()
        openSettings()
        text("📥 Backup wiederherstellen").performClick()
        pick(zip)
        waitForText("1 Einträge und 1 Hunde wiederhergestellt")
        val (e, d) = db { vm.dao.getAllEntriesOnce().single() to vm.dogDao.getAllDogsOnce().single() }
        // Restored rows get new ids, server ids and modification times, so those fields are copied
        // from the originals before comparing; every other field must match exactly.
        assertEquals(dog, d.copy(id = dog.id, serverId = dog.serverId, modifiedAt = dog.modifiedAt))
        assertEquals(entry, e.copy(id = entry.id, dogId = entry.dogId, serverId = entry.serverId, modifiedAt = entry.modifiedAt))
        // The entry must point at the dog's new id, not the one it had before the restore.
        assertEquals(d.id, e.dogId)
        assertTrue(e.serverId.isNotEmpty() && d.serverId.isNotEmpty())
        // The photo files were rebuilt from the zip with the texts written in seed.
        assertEquals("entry" to "dog", File(e.photoPath).readText() to File(d.photoPath).readText())
    }

    @Test
    fun languageSwitchesAndIsKept() {
        openSettings()
        text("English").performClick()
        rule.onNodeWithText("Settings").assertIsDisplayed()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("List").assertIsDisplayed()
        // A fresh view model still reads English, so the choice was persisted, not only held in
        // memory.
        assertEquals(AppLanguage.EN, restarted { it.language.value })
    }

    @Test
    fun appearanceSwitchesAreKeptAndFireworksPlay() {
        openSettings()
        text("🎆 Feuerwerk beim Speichern").performClick()
        text("📁 Auf Gerät speichern").performClick()
        // Both switches must be on in a freshly built view model, so both were persisted.
        assertTrue(restarted { it.eggTimerEnabled.value && it.autoSaveExport.value })
        vm.saveEntry(LogEntry(latitude = 0.0, longitude = 0.0))
        until { vm.triggerFireworks.value }
    }

    @Test
    fun aboutShowsNameAndVersion() {
        openSettings()
        text("Hundeschiss Tracker").assertIsDisplayed()
        text("Version 1.8").assertIsDisplayed()
        // The system back action must also leave the settings screen for the list.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("Liste").assertIsDisplayed()
    }

    @Test
    fun restoreSkipsPresentRowsAndMapsDogIds() {
        vm.saveDog(Dog(name = "Bello"))
        until { vm.dogs.value.isNotEmpty() }
        val bello = vm.dogs.value[0].id
        val t = 1_700_000_000_000L
        // Stored with milliseconds; the backup holds whole seconds.
        vm.saveEntry(LogEntry(timestamp = t + 123, latitude = 0.0, longitude = 0.0, dogId = bello))
        until { vm.filteredEntries.value.isNotEmpty() }
        // Formats t like the backup's date column, as German day order with whole seconds, so it
        // names the same second as the stored t + 123.
        val time = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(Date(t))
        val zip = File(app.cacheDir, "handmade.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("dogs.csv"))
            // Dog ids 7 and 9 belong to the backup, not the database. Bello repeats the dog
            // already saved, and Rex is new.
            z.write("id,name,gender,age,race,photoFileName\n7,Bello,MALE,3,,\n9,Rex,FEMALE,2,Mops,\n".toByteArray())
            z.putNextEntry(ZipEntry("entries.csv"))
            // The header row is skipped. The POOP row repeats the stored entry for dog 7 at the
            // same second, while the PEE row is new, belongs to dog 9 and has a quoted comment
            // spanning two lines.
            z.write("h\n1,$time,7,POOP,,,,,x,0,0,,\n2,$time,9,PEE,,,,,\"x\ny\",0,0,,\n".toByteArray())
        }
        var result: Result<Pair<Int, Int>>? = null
        vm.restoreBackup(Uri.fromFile(zip)) { result = it }
        until { result != null }
        // Only the new entry and the new dog are counted; rows already present are skipped.
        assertEquals(1 to 1, result!!.getOrThrow())
        val rex = db { vm.dogDao.getAllDogsOnce() }.single { it.name == "Rex" }.id
        val restored = db { vm.dao.getAllEntriesOnce() }.single { it.eventType == "PEE" }
        // The new entry's dogId must be remapped from the backup's 9 to Rex's id in this database,
        // and the quoted line break must be kept.
        assertEquals(rex to "x\ny", restored.dogId to restored.comment)
    }
}
