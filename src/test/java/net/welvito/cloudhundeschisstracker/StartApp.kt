package net.welvito.cloudhundeschisstracker

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import net.welvito.cloudhundeschisstracker.data.SyncConfig
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its users do: MainActivity, launched by Robolectric (the host), talking to the
 * sync server that the system property hundeschiss.syncUrl names. It writes a PNG of the screen
 * it shows to target/main-screen.png. Not part of the test run; README.md gives its command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        val file = File("target/main-screen.png")
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Sync server: ${SyncConfig.BASE_URL}; screen written to ${file.absolutePath}")
    }
}
