package net.welvito.cloudhundeschisstracker.ui

import android.Manifest
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberPermissionState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Tab
import androidx.compose.runtime.LaunchedEffect
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.isGranted
import net.welvito.cloudhundeschisstracker.data.FilterState
import net.welvito.cloudhundeschisstracker.viewmodel.SyncState
import net.welvito.cloudhundeschisstracker.data.LogEntry
import net.welvito.cloudhundeschisstracker.viewmodel.MainViewModel

@OptIn(ExperimentalMaterial3Api::class, ExperimentalPermissionsApi::class)
@Composable
fun MainScreen(
    viewModel: MainViewModel,
    onNavigateToSettings: () -> Unit
) {
    val entries by viewModel.filteredEntries.collectAsStateWithLifecycle()
    val dogs by viewModel.dogs.collectAsStateWithLifecycle()
    val filterState by viewModel.filterState.collectAsStateWithLifecycle()
    val triggerFireworks by viewModel.triggerFireworks.collectAsStateWithLifecycle()
    val isLoggedIn by viewModel.isLoggedIn.collectAsStateWithLifecycle()
    val syncState by viewModel.syncState.collectAsStateWithLifecycle()
    val exportProgress by viewModel.exportProgress.collectAsStateWithLifecycle()
    val autoSaveExport by viewModel.autoSaveExport.collectAsStateWithLifecycle()

    var showDialog by remember { mutableStateOf(false) }
    var editingEntry by remember { mutableStateOf<LogEntry?>(null) }
    var showFilterSection by remember { mutableStateOf(false) }
    var showExportMenu by remember { mutableStateOf(false) }
    // Held with remember, not rememberSaveable, so this and the other UI flags reset when the
    // activity is recreated.
    var selectedTab by remember { mutableStateOf(0) }

    // Holds the share intent and the file name of a finished export. A non-null value shows the
    // share-or-save dialog.
    var pendingExport by remember { mutableStateOf<Pair<Intent, String>?>(null) }
    // Fine location permission state, handed to the add button.
    val locationPermissionState = rememberPermissionState(
        Manifest.permission.ACCESS_FINE_LOCATION
    )
    val context = LocalContext.current
    val strings = LocalAppStrings.current
    val lang = LocalAppLanguage.current

    // Copies the pending export file to the document chosen by the user
    val saveExportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("*/*")
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Reads pendingExport when the picker returns, not when it was launched. If the user
        // cancels the picker, uri is null and the export stays pending.
        val pair = pendingExport ?: return@rememberLauncherForActivityResult
        val intent = pair.first
        val uriFromExport = intent.getParcelableExtra<android.net.Uri>(android.content.Intent.EXTRA_STREAM)
        // The source file is the EXTRA_STREAM uri of the share intent, and the picked uri is the
        // target. If the intent carries no stream, nothing is copied and the dialog stays open.
        if (uriFromExport != null) {
            viewModel.saveExportToUri(uriFromExport, uri) { }
            pendingExport = null
        }
    }

    // With settingsAutoSaveExport on, a finished export goes straight to the save-to-file step.
    LaunchedEffect(pendingExport) {
        pendingExport?.let { if (autoSaveExport) saveExportLauncher.launch(it.second) }
    }

    // The Box lets the dialogs and the fireworks overlay below draw on top of the Scaffold. Later
    // children are drawn above earlier ones.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { MainTitle() },
                    actions = {
                        SettingsAction(onSettingsClick = onNavigateToSettings, strings = strings)
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer
                    )
                )
            },
            bottomBar = {
                BottomAppBar(
                    actions = {
                        BottomBarActions(
                            showExportMenu = showExportMenu,
                            onExportMenuChange = { showExportMenu = it },
                            strings = strings,
                            viewModel = viewModel,
                            onPendingExport = { pendingExport = it },
                            isLoggedIn = isLoggedIn,
                            syncState = syncState,
                            showFilterSection = showFilterSection,
                            onToggleFilter = { showFilterSection = it },
                            filterState = filterState
                        )
                    },
                    floatingActionButton = {
                        FabContent(
                            strings = strings,
                            locationPermissionState = locationPermissionState,
                            viewModel = viewModel,
                            onAddClick = { editingEntry = null; showDialog = true }
                        )
                    },
                    containerColor = MaterialTheme.colorScheme.primaryContainer
                )
            }
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
            ) {
                // Opened and closed from the filter toggle in the bottom bar.
                AnimatedVisibility(visible = showFilterSection) {
                    FilterPanel(
                        filter = filterState,
                        dogs = dogs,
                        lang = lang,
                        strings = strings,
                        onFilterChange = viewModel::setFilter
                    )
                }

                TabRow(selectedTabIndex = selectedTab) {
                    TabRowTabs(selectedTab, strings, onTabSelected = { selectedTab = it })
                }

                // Tab 0 shows the list and tab 1 the calendar. Any other index leaves the area
                // empty. Both tabs show the filtered entries.
                when (selectedTab) {
                    0 -> {
                        // The list can also be empty because the current filter matches nothing,
                        // not only when there are no entries.
                        if (entries.isEmpty()) {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = strings.galleryEmpty,
                                    style = MaterialTheme.typography.bodyLarge,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    textAlign = TextAlign.Center
                                )
                            }
                        } else {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                entryItems(
                                    entries = entries,
                                    lang = lang,
                                    strings = strings,
                                    dogs = dogs,
                                    onEntryClick = { editingEntry = it; showDialog = true },
                                    viewModel = viewModel,
                                    context = context
                                )
                            }
                        }
                    }
                    1 -> {
                        CalendarScreen(
                            entries = entries,
                            dogs = dogs,
                            onEntryClick = { entry: LogEntry -> editingEntry = entry; showDialog = true }
                        )
                    }
                }
            }
        }

        // A null editingEntry means a new entry. Closing only hides the dialog, so the add button
        // must reset editingEntry to null before opening it.
        if (showDialog) {
            LogEntryDialog(
                viewModel = viewModel,
                editingEntry = editingEntry,
                onDismiss = { showDialog = false }
            )
        }

        // Stays visible until the overlay reports completion and the view model clears the
        // trigger.
        if (triggerFireworks) {
            FireworksOverlay(onFinished = viewModel::clearFireworksTrigger)
        }

        // Has no buttons and ignores dismiss requests, so the user cannot close it. It disappears
        // only when the view model sets exportProgress back to null.
        exportProgress?.let { progress ->
            AlertDialog(
                onDismissRequest = {},
                title = { Text(strings.exportingTitle) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // A determinate bar only for values strictly between 0 and 1, so 0.4 shows
                        // 40%. Exactly 0 or 1 falls back to the indeterminate bar.
                        if (progress > 0f && progress < 1f) {
                            LinearProgressIndicator(
                                progress = { progress },
                                modifier = Modifier.fillMaxWidth()
                            )
                        } else {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                    }
                },
                confirmButton = {}
            )
        }

        // Shown whenever an export is ready and settingsAutoSaveExport is off. Its title is the upper-cased file extension, so
        // "log.csv" gives "CSV". Share clears pendingExport, but Save does not: the document
        // picker's result callback still reads pendingExport, so the dialog stays until a copy
        // starts or the user dismisses it.
        pendingExport?.takeIf { !autoSaveExport }?.let { (intent, fileName) ->
            AlertDialog(
                onDismissRequest = { pendingExport = null },
                title = { Text(fileName.substringAfterLast('.').uppercase()) },
                text = {
                    Text(strings.exportShare + " / " + strings.exportSaveToDevice + "?")
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            context.startActivity(Intent.createChooser(intent, fileName))
                            pendingExport = null
                        }
                    ) { Text(strings.exportShare) }
                },
                dismissButton = {
                    TextButton(
                        onClick = { saveExportLauncher.launch(fileName) }
                    ) { Text(strings.exportSaveToDevice) }
                }
            )
        }
    }
}

@Composable
private fun MainTitle() {
    Text("💩 Hundeschiss Tracker")
}

@Composable
private fun SettingsAction(onSettingsClick: () -> Unit, strings: AppStrings) {
    IconButton(onClick = onSettingsClick) {
        Icon(Icons.Default.Settings, contentDescription = strings.settingsTitle)
    }
}

/**
 * The export menu with its four formats, the filter toggle and, while logged in, the sync button.
 * A finished export hands its share intent and file name to onPendingExport.
 */
@Composable
private fun BottomBarActions(
    showExportMenu: Boolean,
    onExportMenuChange: (Boolean) -> Unit,
    strings: AppStrings,
    viewModel: MainViewModel,
    onPendingExport: (Pair<Intent, String>) -> Unit,
    isLoggedIn: Boolean,
    syncState: SyncState,
    showFilterSection: Boolean,
    onToggleFilter: (Boolean) -> Unit,
    filterState: FilterState
) {
    val onReady: (Intent) -> Unit = { intent ->
        val uri = intent.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)
        onPendingExport(intent to (uri?.lastPathSegment ?: ""))
    }
    Box {
        IconButton(onClick = { onExportMenuChange(true) }) {
            Icon(Icons.Default.Share, contentDescription = strings.exportCsv)
        }
        DropdownMenu(expanded = showExportMenu, onDismissRequest = { onExportMenuChange(false) }) {
            listOf(
                strings.exportFormatCsv to viewModel::exportCsv,
                strings.exportFormatOds to viewModel::exportOds,
                strings.exportFormatPdf to viewModel::exportPdf,
                strings.exportFormatOdt to viewModel::exportOdt,
            ).forEach { (label, export) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = { onExportMenuChange(false); export(onReady) }
                )
            }
        }
    }
    FilterChip(
        selected = showFilterSection || filterState.isActive,
        onClick = { onToggleFilter(!showFilterSection) },
        label = { Text(strings.calendarFilter) }
    )
    if (isLoggedIn) {
        TextButton(onClick = { viewModel.syncNow() }, enabled = syncState != SyncState.SYNCING) {
            Text(
                when (syncState) {
                    SyncState.SYNCING -> strings.authSyncInProgress
                    SyncState.SUCCESS -> "${strings.authSyncButton} ✓"
                    SyncState.ERROR -> "${strings.authSyncButton} ⚠"
                    SyncState.IDLE -> strings.authSyncButton
                }
            )
        }
    }
}

/** The add button: asks for the fine location permission when missing, then opens the dialog. */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
private fun FabContent(
    strings: AppStrings,
    locationPermissionState: PermissionState,
    viewModel: MainViewModel,
    onAddClick: () -> Unit
) {
    FloatingActionButton(onClick = {
        if (!locationPermissionState.status.isGranted) locationPermissionState.launchPermissionRequest()
        onAddClick()
    }) {
        Icon(Icons.Default.Add, contentDescription = strings.galleryAdd)
    }
}

@Composable
private fun TabRowTabs(selectedTab: Int, strings: AppStrings, onTabSelected: (Int) -> Unit) {
    listOf(strings.calendarViewList, strings.calendarViewCalendar).forEachIndexed { index, title ->
        Tab(selected = selectedTab == index, onClick = { onTabSelected(index) }, text = { Text(title) })
    }
}
