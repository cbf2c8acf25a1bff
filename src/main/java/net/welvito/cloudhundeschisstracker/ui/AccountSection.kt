/*
 * Shows the account settings. Logged out, it offers only a button that calls onNavigateToAuth.
 * Logged in, it shows the account e-mail, a sync button with its status, the server storage used,
 * logout and a password-change form. Login state, sync state and storage stats are collected from
 * the view model's flows, so the section recomposes whenever they change. The early return splits
 * the two cases, so everything after it, the stats refresh and the form state included, is
 * composed only while logged in.
 */
package net.welvito.cloudhundeschisstracker.ui

import android.text.format.Formatter
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.welvito.cloudhundeschisstracker.viewmodel.MainViewModel
import net.welvito.cloudhundeschisstracker.viewmodel.SyncState

/**
 * The settings' account part: the way to log in, or, logged in, the account, sync, logout,
 * password change and the server storage used.
 */
@Composable
fun AccountSection(viewModel: MainViewModel, onNavigateToAuth: () -> Unit) {
    val strings = LocalAppStrings.current
    val isLoggedIn by viewModel.isLoggedIn.collectAsStateWithLifecycle()
    val syncState by viewModel.syncState.collectAsStateWithLifecycle()
    val storageStats by viewModel.storageStats.collectAsStateWithLifecycle()

    Text(strings.authSectionTitle, style = MaterialTheme.typography.titleMedium)
    // Returning here skips every remember and effect below, so none of them runs for a logged-out
    // user.
    if (!isLoggedIn) {
        Text(strings.authNotLoggedIn)
        Button(onClick = onNavigateToAuth, modifier = Modifier.fillMaxWidth()) { Text(strings.authLoginButton) }
        return
    }
    // Keyed on Unit, so it runs once each time the logged-in part enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refreshStorageStats() }

    // A missing e-mail shows as an empty text after the label rather than "null".
    Text("${strings.authLoggedInAs} ${viewModel.authPrefs.userEmail.orEmpty()}")
    // Disabled while a sync runs, so one sync cannot be started on top of another.
    Button(
        onClick = { viewModel.syncNow() },
        enabled = syncState != SyncState.SYNCING,
        modifier = Modifier.fillMaxWidth()
    ) { Text(strings.authSyncButton) }
    // IDLE shows nothing; the other three states each show one line, and ERROR uses the error
    // colour.
    when (syncState) {
        SyncState.SYNCING -> Text(strings.authSyncInProgress)
        SyncState.SUCCESS -> Text(strings.authSyncSuccess)
        SyncState.ERROR -> Text(strings.authSyncError, color = MaterialTheme.colorScheme.error)
        SyncState.IDLE -> Unit
    }
    // Nothing shows until storageStats is non-null, for example before the refresh above has
    // answered.
    storageStats?.let { stats ->
        val size = Formatter.formatShortFileSize(LocalContext.current, stats.totalBytes)
        Text(strings.storageInfo.format(size, stats.photoCount))
    }
    OutlinedButton(onClick = { viewModel.logout() }, modifier = Modifier.fillMaxWidth()) {
        Text(strings.authLogoutButton)
    }

    // These states are remembered only while logged in, so logging out drops whatever was typed.
    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    // null means no attempt yet; true or false holds the outcome of the last attempt.
    var changeResult by remember { mutableStateOf<Boolean?>(null) }
    Text(strings.authChangePassTitle, style = MaterialTheme.typography.titleSmall)
    OutlinedTextField(
        value = oldPassword,
        onValueChange = { oldPassword = it },
        label = { Text(strings.authOldPassword) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth()
    )
    OutlinedTextField(
        value = newPassword,
        onValueChange = { newPassword = it },
        label = { Text(strings.authNewPassword) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth()
    )
    // The button needs both fields filled; nothing here checks that the new password differs from
    // the old one.
    Button(
        onClick = {
            viewModel.changePassword(oldPassword, newPassword) { result ->
                changeResult = result.isSuccess
                // Fields are cleared only on success, so after a failure the typed values stay for
                // correction.
                if (result.isSuccess) {
                    oldPassword = ""
                    newPassword = ""
                }
            }
        },
        enabled = oldPassword.isNotEmpty() && newPassword.isNotEmpty(),
        modifier = Modifier.fillMaxWidth()
    ) { Text(strings.authChangePassBtn) }
    // The message stays until the next attempt replaces it.
    when (changeResult) {
        true -> Text(strings.authChangePassSuccess)
        false -> Text(strings.authChangePassError, color = MaterialTheme.colorScheme.error)
        null -> Unit
    }
}
