/*
 * Wraps the app's content in MaterialTheme with Material's stock dark or light scheme.
 * isSystemInDarkTheme is read during composition, so a switch of the system mode recolours the
 * app.
 */
package net.welvito.cloudhundeschisstracker.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Material 3 with its default colours, dark when the system is.
 */
@Composable
fun HundeschissTrackerTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content
    )
}
