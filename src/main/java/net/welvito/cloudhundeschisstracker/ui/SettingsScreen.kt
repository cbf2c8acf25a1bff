/*
 * Lays out the settings page as one scrolling column and turns taps into calls on MainViewModel,
 * whose flows it collects as state. Remembered local state drives three overlays: the dog dialog,
 * the share-or-save dialog for a finished backup, and the restore result text. A backup is first
 * created through the view model, which hands back a share intent. The dialog then either starts a
 * chooser with that intent or opens a document picker, and the picked document is passed to
 * saveBackupToUri. While either progress value is non-null, the backup and restore buttons are
 * disabled.
 */
package net.welvito.cloudhundeschisstracker.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import net.welvito.cloudhundeschisstracker.data.AppLanguage
import net.welvito.cloudhundeschisstracker.data.Dog
import net.welvito.cloudhundeschisstracker.viewmodel.MainViewModel

/** The dogs, the account, backup and restore, language, appearance and about, one below the other. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(viewModel: MainViewModel, onBack: () -> Unit, onNavigateToAuth: () -> Unit) {
    // Collected with the lifecycle, so these values stop updating while the screen is below the
    // started state.
    val dogs by viewModel.dogs.collectAsStateWithLifecycle()
    val language by viewModel.language.collectAsStateWithLifecycle()
    val eggTimerEnabled by viewModel.eggTimerEnabled.collectAsStateWithLifecycle()
    val autoSaveExport by viewModel.autoSaveExport.collectAsStateWithLifecycle()
    val backupProgress by viewModel.backupProgress.collectAsStateWithLifecycle()
    val restoreProgress by viewModel.restoreProgress.collectAsStateWithLifecycle()
    val strings = LocalAppStrings.current
    val context = LocalContext.current

    // editDog null with the dialog shown means a new dog.
    var showDogDialog by remember { mutableStateOf(false) }
    var editDog by remember { mutableStateOf<Dog?>(null) }
    // The share intent and file name of a finished backup; non-null shows the share-or-save dialog.
    var pendingBackup by remember { mutableStateOf<Pair<Intent, String>?>(null) }
    // The last restore outcome. It is cleared as soon as a new file is picked, so an old message
    // never sits beside a new restore.
    var restoreMessage by remember { mutableStateOf<String?>(null) }

    // The back gesture or key calls the same onBack as the toolbar arrow.
    BackHandler(onBack = onBack)

    // Saving writes a fresh ZIP straight into the picked document.
    val saveBackupLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The screen does nothing when the save completes. The dialog closes once the save starts,
        // and it stays open if the picker was cancelled, because the null case returns first.
        viewModel.saveBackupToUri(uri) { }
        pendingBackup = null
    }
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        restoreMessage = null
        // On success, the pair holds the restored entry count and dog count, filled into
        // backupRestoreSuccess in that order. Every failure shows the same error text.
        viewModel.restoreBackup(uri) { result ->
            restoreMessage = result.fold(
                onSuccess = { (entries, dogCount) -> strings.backupRestoreSuccess.format(entries, dogCount) },
                onFailure = { strings.backupRestoreError }
            )
        }
    }
    // One flag covers both jobs, so these buttons cannot start a backup and a restore at the same
    // time.
    val busy = backupProgress != null || restoreProgress != null

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(strings.settingsTitle) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = strings.commonBack)
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SectionTitle(strings.settingsMyDogs)
            if (dogs.isEmpty()) {
                Text(strings.settingsNoDogs, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Tapping a row opens the dialog on that dog. The delete button in the row calls
            // deleteDog directly, with no confirmation on this screen.
            dogs.forEach { dog ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { editDog = dog; showDogDialog = true },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // An empty photoPath shows a dog emoji in a tinted circle of the same 40 dp
                    // size.
                    if (dog.photoPath.isNotEmpty()) {
                        AsyncImage(
                            model = dog.photoPath,
                            contentDescription = null,
                            modifier = Modifier.size(40.dp).clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Box(
                            modifier = Modifier.size(40.dp).clip(CircleShape)
                                .background(MaterialTheme.colorScheme.primaryContainer),
                            contentAlignment = Alignment.Center
                        ) { Text("🐕") }
                    }
                    Text(dog.name, modifier = Modifier.weight(1f))
                    IconButton(onClick = { viewModel.deleteDog(dog) }) {
                        Icon(Icons.Default.Delete, contentDescription = strings.delete)
                    }
                }
            }
            // editDog is cleared before the dialog opens, so it adds a new dog instead of editing
            // the last one tapped.
            OutlinedButton(onClick = { editDog = null; showDogDialog = true }) { Text(strings.settingsAddDog) }

            HorizontalDivider()
            AccountSection(viewModel = viewModel, onNavigateToAuth = onNavigateToAuth)

            HorizontalDivider()
            SectionTitle(strings.settingsBackup)
            Text(strings.settingsBackupDesc, style = MaterialTheme.typography.bodyMedium)
            Button(
                onClick = {
                    viewModel.createBackup { intent ->
                        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                        // The last path segment of the intent's EXTRA_STREAM Uri becomes both the
                        // chooser title and the suggested document name. It is empty when the
                        // intent carries no stream Uri.
                        pendingBackup = intent to (uri?.lastPathSegment ?: "")
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) { Text(strings.settingsCreateBackup) }
            // Shown only while backupProgress is non-null, and the value sets the bar.
            backupProgress?.let {
                Text(strings.backupCreating)
                ProgressBar(it)
            }
            // The picker offers only documents of the ZIP MIME type.
            OutlinedButton(
                onClick = { restoreLauncher.launch(arrayOf("application/zip")) },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) { Text(strings.backupRestore) }
            restoreProgress?.let { ProgressBar(it) }
            restoreMessage?.let { Text(it) }

            HorizontalDivider()
            SectionTitle(strings.settingsLanguage)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each language is named in itself, so either can be found whatever is shown.
                listOf(AppLanguage.DE to "Deutsch", AppLanguage.EN to "English").forEach { (lang, label) ->
                    FilterChip(
                        selected = language == lang,
                        onClick = { viewModel.setLanguage(lang) },
                        label = { Text(label) }
                    )
                }
            }

            HorizontalDivider()
            SectionTitle(strings.settingsAppearance)
            // Each switch row is a label, its collected value and the matching view-model setter,
            // so a new row needs only another Triple.
            listOf(
                Triple(strings.settingsEggTimer, eggTimerEnabled, viewModel::setEggTimerEnabled),
                Triple(strings.settingsAutoSaveExport, autoSaveExport, viewModel::setAutoSaveExport),
            ).forEach { (label, checked, onChange) ->
                // The whole row toggles, so the label is as good a target as the switch.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(label, modifier = Modifier.weight(1f))
                    // onCheckedChange is null, so the switch takes no clicks itself and each tap
                    // toggles the value once, through the row.
                    Switch(checked = checked, onCheckedChange = null)
                }
            }

            HorizontalDivider()
            SectionTitle(strings.settingsAbout)
            Text("Hundeschiss Tracker")
            // The version is the manifest's versionName.
            val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            Text("Version $version", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    // onDismiss only hides the dialog. editDog keeps its value until the next tap on a row or on
    // the add button sets it.
    if (showDogDialog) {
        DogEditDialog(viewModel = viewModel, editDog = editDog, onDismiss = { showDogDialog = false })
    }

    // As for exports: share hands the ZIP to another app, save asks for a document to write it to.
    pendingBackup?.let { (intent, fileName) ->
        AlertDialog(
            onDismissRequest = { pendingBackup = null },
            title = { Text(strings.settingsBackup) },
            text = { Text(strings.exportShare + " / " + strings.exportSaveToDevice + "?") },
            confirmButton = {
                TextButton(
                    onClick = {
                        context.startActivity(Intent.createChooser(intent, fileName))
                        pendingBackup = null
                    }
                ) { Text(strings.exportShare) }
            },
            dismissButton = {
                TextButton(onClick = { saveBackupLauncher.launch(fileName) }) { Text(strings.exportSaveToDevice) }
            }
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    // The common look of every section heading: titleMedium in the primary colour.
    Text(text, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
}

/** Determinate only strictly between 0 and 1, as for exports; 0 and 1 show the running bar. */
@Composable
private fun ProgressBar(progress: Float) {
    // Example: 0.5 draws a half-filled bar, while 0, 1 or any value outside that range draws the
    // running bar.
    if (progress > 0f && progress < 1f) {
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
    } else {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}
