/*
 * Launches MainActivity under Robolectric with an empty database and checks that the main screen
 * shows its title, the Liste and Kalender texts, the empty-list hint and the new-entry button.
 * tearDown clears the process-wide caches so the next test starts fresh.
 */
package net.welvito.cloudhundeschisstracker

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = resetDatabase()

    @Test
    fun showsTheMainScreen() {
        rule.onNodeWithText("💩 Hundeschiss Tracker").assertIsDisplayed()
        rule.onNodeWithText("Liste").assertIsDisplayed()
        rule.onNodeWithText("Kalender").assertIsDisplayed()
        rule.onNodeWithText("Noch keine Einträge.\nTippe auf den Button!").assertIsDisplayed()
        rule.onNodeWithContentDescription("Neuer Eintrag").assertIsDisplayed()
    }
}
