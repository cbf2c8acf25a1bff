/*
 * Hosts the whole app in one Compose activity that shows one of three screens, chosen by two local
 * flags. The auth screen wins over settings, and settings wins over the main screen. The view
 * model's language flow picks the string set provided to every screen below.
 */
package net.welvito.cloudhundeschisstracker

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.welvito.cloudhundeschisstracker.data.ApiService
import net.welvito.cloudhundeschisstracker.ui.AuthScreen
import net.welvito.cloudhundeschisstracker.ui.LocalAppLanguage
import net.welvito.cloudhundeschisstracker.ui.LocalAppStrings
import net.welvito.cloudhundeschisstracker.ui.MainScreen
import net.welvito.cloudhundeschisstracker.ui.SettingsScreen
import net.welvito.cloudhundeschisstracker.ui.appStringsFor
import net.welvito.cloudhundeschisstracker.ui.theme.HundeschissTrackerTheme
import net.welvito.cloudhundeschisstracker.viewmodel.MainViewModel
import org.osmdroid.config.Configuration

class MainActivity : ComponentActivity() {

    /**
     * Obtained through viewModels(), so language, auth and sync state survive configuration
     * changes such as rotation.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid sends this value as the HTTP User-Agent on map tile downloads.
        Configuration.getInstance().userAgentValue = packageName
        enableEdgeToEdge()
        setContent {
            val language by viewModel.language.collectAsStateWithLifecycle()
            HundeschissTrackerTheme {
                CompositionLocalProvider(
                    LocalAppLanguage provides language,
                    LocalAppStrings provides appStringsFor(language),
                ) {
                    // These flags use remember rather than saved state, so recreating the activity
                    // returns the user to the main screen.
                    var showSettings by remember { mutableStateOf(false) }
                    var showAuth by remember { mutableStateOf(false) }
                    val strings = LocalAppStrings.current
                    // Remembered so one ApiService instance lasts across recompositions instead of
                    // being rebuilt each time.
                    val api = remember { ApiService.create() }
                    when {
                        // Closing auth leaves showSettings unchanged, so after sign-in or back the
                        // user returns to settings when they came from there.
                        showAuth -> AuthScreen(
                            api = api,
                            strings = strings,
                            prefillEmail = viewModel.authPrefs.lastUsedEmail,
                            onSuccess = { token, email ->
                                viewModel.onAuthSuccess(token, email)
                                viewModel.syncNow()
                                showAuth = false
                            },
                            onBack = { showAuth = false },
                        )
                        // Settings can raise showAuth; the auth branch above then takes over.
                        showSettings -> SettingsScreen(
                            viewModel = viewModel,
                            onBack = { showSettings = false },
                            onNavigateToAuth = { showAuth = true },
                        )
                        else -> MainScreen(
                            viewModel = viewModel,
                            onNavigateToSettings = { showSettings = true },
                        )
                    }
                }
            }
        }
    }
}
