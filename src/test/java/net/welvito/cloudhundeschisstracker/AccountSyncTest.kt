/*
 * Drives the app's account and sync flows end to end under Robolectric against an in-process
 * SyncServerStub. It works both through the German-labelled Compose UI and directly through the
 * view model's api, dao, dogDao and authPrefs. The server rule publishes the stub's address before
 * the activity rule builds MainActivity, and the database is reset after every test. Helpers build
 * verified accounts on the server by reading the stub's last issued code, hand such a token to the
 * view model, or run one sync and require SUCCESS. The tests cover sign-up, login, logout,
 * password reset and change, syncing entries with their dog and photos, storage info, conflicts
 * decided by modifiedAt, error messages and a sync without a token.
 */
package net.welvito.cloudhundeschisstracker

import android.os.Environment
import android.text.format.Formatter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import net.welvito.cloudhundeschisstracker.data.Dog
import net.welvito.cloudhundeschisstracker.data.LogEntry
import net.welvito.cloudhundeschisstracker.data.LoginRequest
import net.welvito.cloudhundeschisstracker.data.RegisterRequest
import net.welvito.cloudhundeschisstracker.data.SyncRequest
import net.welvito.cloudhundeschisstracker.data.VerifyRequest
import net.welvito.cloudhundeschisstracker.viewmodel.MainViewModel
import net.welvito.cloudhundeschisstracker.viewmodel.SyncState
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import syncstub.SyncServerStub

@RunWith(RobolectricTestRunner::class)
class AccountSyncTest {
    /**
     * One stub per test instance, shared by the rule that starts it and by tests that read its
     * issued codes (lastCode) and its requestCount.
     */
    private val stub = SyncServerStub()

    // Started before the activity, whose view model builds its ApiService from the property.
    @get:Rule(order = 0)
    val server = object : ExternalResource() {
        override fun before() {
            System.setProperty("hundeschiss.syncUrl", stub.start())
        }
        // As the outer rule, this runs only after the activity rule has finished, so the stub
        // stays up for every request the activity makes; the property is cleared along with it.
        override fun after() { stub.shutdown(); System.clearProperty("hundeschiss.syncUrl") }
    }

    /**
     * Order 1 nests the activity inside the server rule, so the property is already set when the
     * activity and its view model are created.
     */
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = resetDatabase()

    /**
     * Looked up on each use; ViewModelProvider hands back the activity's existing MainViewModel,
     * so every helper works on the same instance the UI shows.
     */
    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]
    /**
     * The default photo content, an 8 × 8 blank JPEG; storageInfoShows also uses its byte count as
     * the expected server storage.
     */
    private val jpeg = jpeg(8, 8)
    /**
     * Encodes an all-black RGB image of the given size as JPEG in memory; a different size gives
     * different bytes, which the photo-rotation check depends on.
     */
    private fun jpeg(width: Int, height: Int) =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    /**
     * Polls the condition for up to 5 s while the Compose rule idles the app, and throws if it
     * never holds.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(5000, condition)
    private fun waitFor(text: String) = until { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Requiring a click action skips plain labels that carry the same text; scrolling first brings
     * buttons far down the settings into view.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    /**
     * The text field is picked by its label text plus a set-text action, and its whole content is
     * replaced rather than appended to.
     */
    private fun type(label: String, value: String) =
        rule.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(value)
    private fun openSettings() = rule.onNodeWithContentDescription("Einstellungen").performClick()
    /**
     * getAllEntriesForSync is suspending, so it is run blocking on the test thread.
     */
    private fun rows() = runBlocking { vm.dao.getAllEntriesForSync() }
    private fun dogs() = runBlocking { vm.dogDao.getAllDogsOnce() }
    /**
     * Calls the server's sync endpoint with the current token, a 0 and two empty lists, pushing
     * nothing, and returns the entries the server answers with; tests use it to see what the
     * server holds.
     */
    private fun serverEntries() =
        runBlocking { vm.api.sync("Bearer ${vm.authPrefs.authToken}", SyncRequest(0, emptyList(), emptyList())).entries }
    /**
     * Rewrites dog.jpg in the app's external pictures directory with the default JPEG on every
     * call and returns it.
     */
    private fun photoFile() =
        File(rule.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "dog.jpg").apply { writeBytes(jpeg) }
    /**
     * Gives a six-digit code that never equals the real one: it adds 1 modulo 1,000,000 and
     * zero-pads, e.g. "000123" becomes "000124" and "999999" wraps to "000000".
     */
    private fun wrong(code: String) = "%06d".format((code.toInt() + 1) % 1_000_000)

    /** A verified account, made through the server's API as on another device; returns its token. */
    private fun account(email: String) = runBlocking {
        // Every account gets the password "secret1", which login, changePassword and
        // syncPushesPullsAndDeletes rely on.
        vm.api.register(RegisterRequest(email, "secret1"))
        // lastCode gives the code the stub recorded for this address; the !! fails the test if
        // none was issued.
        vm.api.verify(VerifyRequest(email, stub.lastCode(email)!!)).token
    }

    /**
     * Skips the login UI by passing a server-made token straight to the view model.
     */
    private fun loggedIn(email: String) = vm.onAuthSuccess(account(email), email)

    /**
     * Two clicks on "Anmelden" reach the login form (registerAndVerify picks "Registrieren" at the
     * second step instead), and the third click submits it.
     */
    private fun login(email: String?, password: String) {
        openSettings()
        click("Anmelden")
        click("Anmelden")
        // A null email leaves the field as the form fills it; after logout that is the kept
        // lastUsedEmail, as logout() asserts.
        email?.let { type("E-Mail-Adresse", it) }
        type("Passwort", password)
        click("Anmelden")
    }

    private fun sync() {
        // Waits out any sync already running, such as one started by login, so the state read
        // after syncNow belongs to this sync.
        until { vm.syncState.value != SyncState.SYNCING }
        vm.syncNow()
        until { vm.syncState.value != SyncState.SYNCING }
        assertEquals(SyncState.SUCCESS, vm.syncState.value)
    }

    @Test
    fun registerAndVerify() {
        openSettings()
        click("Anmelden")
        click("Registrieren")
        type("E-Mail-Adresse", "a@x.de")
        type("Passwort", "secret1")
        click("Registrieren")
        waitFor("Bestätigungscode")
        // A wrong code first, so the failure message is checked before the right code verifies the
        // account.
        type("Bestätigungscode", wrong(stub.lastCode("a@x.de")!!))
        click("Bestätigen")
        waitFor("Bestätigung fehlgeschlagen")
        type("Bestätigungscode", stub.lastCode("a@x.de")!!)
        click("Bestätigen")
        waitFor("Angemeldet als a@x.de")
    }

    @Test
    fun login() {
        account("b@x.de")
        login("b@x.de", "secret1")
        waitFor("Angemeldet als b@x.de")
    }

    @Test
    fun logout() {
        loggedIn("c@x.de")
        openSettings()
        click("Abmelden")
        waitFor("Nicht angemeldet")
        assertNull(vm.authPrefs.authToken)
        assertEquals("c@x.de", vm.authPrefs.lastUsedEmail)
    }

    @Test
    fun forgotAndResetPassword() {
        // The account is made on the server only; the app learns of it through the reset flow.
        account("d@x.de")
        openSettings()
        click("Anmelden")
        click("Anmelden")
        click("Passwort vergessen?")
        type("E-Mail-Adresse", "d@x.de")
        click("Code senden")
        waitFor("Passwort setzen")
        type("Reset-Code", stub.lastCode("d@x.de")!!)
        type("Neues Passwort", "newpass1")
        click("Passwort setzen")
        waitFor("Passwort erfolgreich zurückgesetzt")
        // After the reset the login form is shown again with the address still filled in, so only
        // the new password is typed.
        type("Passwort", "newpass1")
        click("Anmelden")
        waitFor("Angemeldet als d@x.de")
    }

    @Test
    fun changePassword() {
        loggedIn("e@x.de")
        openSettings()
        type("Aktuelles Passwort", "secret1")
        type("Neues Passwort", "better2")
        click("Passwort ändern")
        waitFor("Passwort erfolgreich geändert")
        // Passes only if logging in with the new password completes without throwing.
        runBlocking { vm.api.login(LoginRequest("e@x.de", "better2")) }
    }

    @Test
    fun syncPushesPullsAndDeletes() {
        loggedIn("f@x.de")
        val photo = photoFile()
        // Dog and entry share one photo file, so both photo paths must come back after the wipe.
        vm.saveDog(Dog(name = "Bello", photoPath = photo.path))
        until { dogs().isNotEmpty() }
        // The entry points at the dog's local id, read back after the insert.
        vm.saveEntry(LogEntry(latitude = 1.0, longitude = 2.0, comment = "Park", dogId = dogs()[0].id, photoPath = photo.path))
        until { rows().isNotEmpty() }
        sync()
        // The photo rotated in place after that sync goes up again at the next one.
        val rotated = jpeg(4, 8)
        photo.writeBytes(rotated)
        // Dates the file one millisecond past the last sync, so the app treats the photo as
        // changed since then.
        photo.setLastModified(vm.authPrefs.lastSyncTimestamp + 1)
        sync()
        // As on a new device: no rows, no photo, logged out; logging in again brings them back.
        runBlocking { rows().forEach { vm.dao.delete(it) }; dogs().forEach { vm.dogDao.delete(it) } }
        photo.delete()
        vm.logout()
        login(null, "secret1")
        // Waits for both rows and for both photo paths to be filled, which happens only once the
        // photos have been downloaded.
        until { rows().singleOrNull()?.photoPath?.isNotEmpty() == true && dogs().singleOrNull()?.photoPath?.isNotEmpty() == true }
        val entry = rows().single()
        assertEquals("Park", entry.comment)
        assertEquals(dogs().single().id, entry.dogId)
        assertArrayEquals(rotated, File(entry.photoPath).readBytes())
        assertArrayEquals(rotated, File(dogs().single().photoPath).readBytes())

        // Deletion only flags the row as deleted locally; the sync then removes it from the device
        // while the server keeps the entry, flagged as deleted.
        vm.deleteEntry(entry)
        until { rows().single().isDeleted }
        sync()
        assertTrue(rows().isEmpty())
        assertTrue(serverEntries().single().isDeleted)
    }

    @Test
    fun storageInfoShows() {
        // One entry with the default photo; the expected text formats that photo's byte count the
        // way the app does, next to the photo count.
        loggedIn("g@x.de")
        vm.saveEntry(LogEntry(latitude = 0.0, longitude = 0.0, photoPath = photoFile().path))
        until { rows().isNotEmpty() }
        sync()
        openSettings()
        waitFor("Speicher auf dem Server: ${Formatter.formatShortFileSize(rule.activity, jpeg.size.toLong())} (1 Fotos)")
    }

    @Test
    fun newerModifiedAtWinsBothWays() {
        // Decides conflicts by modifiedAt in both directions: first a newer server copy wins on
        // the device, then a newer local edit wins on the server.
        loggedIn("h@x.de")
        vm.saveEntry(LogEntry(latitude = 0.0, longitude = 0.0, comment = "app"))
        until { rows().isNotEmpty() }
        sync()
        val stored = serverEntries().single()
        // Another device's newer edit, with the photo it adds, reaches the app.
        runBlocking {
            // Stands in for another device: a copy one millisecond newer with another comment,
            // pushed straight to the server, plus a photo uploaded under the entry's serverId.
            val edit = stored.copy(data = stored.data.copy(comment = "other"), modifiedAt = stored.modifiedAt + 1)
            vm.api.sync("Bearer ${vm.authPrefs.authToken}", SyncRequest(0, listOf(edit), emptyList()))
            vm.api.uploadEntryPhoto("Bearer ${vm.authPrefs.authToken}", stored.serverId,
                MultipartBody.Part.createFormData("file", "other.jpg", jpeg.toRequestBody()))
        }
        sync()
        assertEquals("other", rows().single().comment)
        assertArrayEquals(jpeg, File(rows().single().photoPath).readBytes())
        // The app's later edit wins on the server.
        vm.saveEntry(rows().single().copy(comment = "mine"))
        until { rows().single().comment == "mine" }
        sync()
        assertEquals("mine", serverEntries().single().data.comment)
    }

    @Test
    fun wrongPasswordOrResetCodeFails() {
        // A wrong password must show the failure message; then a wrong reset code is rejected.
        account("i@x.de")
        login("i@x.de", "wrong1")
        waitFor("Anmeldung fehlgeschlagen")
        click("Passwort vergessen?")
        // The address typed for the failed login is still in the form, so the code is sent without
        // typing it again.
        click("Code senden")
        waitFor("Passwort setzen")
        type("Reset-Code", wrong(stub.lastCode("i@x.de")!!))
        type("Neues Passwort", "newpass1")
        click("Passwort setzen")
        waitFor("Ungültiger oder abgelaufener Code")
    }

    @Test
    fun syncWithoutTokenFailsWithoutRequest() {
        // No login happened, so syncNow must end in ERROR without the stub having seen a single
        // request.
        vm.syncNow()
        until { vm.syncState.value != SyncState.SYNCING }
        assertEquals(SyncState.ERROR, vm.syncState.value)
        assertEquals(0, stub.requestCount)
    }
}
