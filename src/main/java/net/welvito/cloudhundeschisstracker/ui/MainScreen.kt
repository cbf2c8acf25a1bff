/*
 * Draws the app's main screen: the filtered log entries as a list or a calendar, a collapsible
 * filter panel, a bottom bar with export, filter and sync controls, and the dialogs for editing an
 * entry, showing export progress and delivering an export. MainScreen collects the view model's
 * flows as state and keeps UI-only flags in remembered state: dialog visibility, the entry being
 * edited, the open panel, the selected tab and the pending export. It passes these down as plain
 * values plus change callbacks. An export runs in the view model and comes back through
 * BottomBarActions into pendingExport. From there it goes either to the share/save dialog or, with
 * auto-save on, straight to the system document picker, whose result copies the file. LogEntryCard
 * turns the comma-separated enum names stored in an entry into localized labels, and shareEntry
 * builds a similar summary as text for the system share sheet.
 */
package net.welvito.cloudhundeschisstracker.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import net.welvito.cloudhundeschisstracker.data.AppLanguage
import net.welvito.cloudhundeschisstracker.data.Dog
import net.welvito.cloudhundeschisstracker.data.DogGender
import net.welvito.cloudhundeschisstracker.data.EventType
import net.welvito.cloudhundeschisstracker.data.FilterState
import net.welvito.cloudhundeschisstracker.data.LogEntry
import net.welvito.cloudhundeschisstracker.data.PeeClarity
import net.welvito.cloudhundeschisstracker.data.PeeColor
import net.welvito.cloudhundeschisstracker.data.PoopColor
import net.welvito.cloudhundeschisstracker.data.PoopConsistency
import net.welvito.cloudhundeschisstracker.data.PoopSize
import net.welvito.cloudhundeschisstracker.viewmodel.MainViewModel
import net.welvito.cloudhundeschisstracker.viewmodel.SyncState

/**
 * Root composable of the screen; it owns every piece of UI state that more than one child needs,
 * and the children only report changes through lambdas.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalPermissionsApi::class)
@Composable
fun MainScreen(
    viewModel: MainViewModel,
    onNavigateToSettings: () -> Unit
) {
    // Each flow is collected with collectAsStateWithLifecycle, so collection pauses while the
    // lifecycle is below STARTED and any change here recomposes the screen.
    val entries by viewModel.filteredEntries.collectAsStateWithLifecycle()
    val dogs by viewModel.dogs.collectAsStateWithLifecycle()
    val filterState by viewModel.filterState.collectAsStateWithLifecycle()
    val triggerFireworks by viewModel.triggerFireworks.collectAsStateWithLifecycle()
    val isLoggedIn by viewModel.isLoggedIn.collectAsStateWithLifecycle()
    val syncState by viewModel.syncState.collectAsStateWithLifecycle()
    // exportProgress is nullable: null hides the progress dialog, any value shows it.
    val exportProgress by viewModel.exportProgress.collectAsStateWithLifecycle()
    val autoSaveExport by viewModel.autoSaveExport.collectAsStateWithLifecycle()

    // showDialog and editingEntry work as a pair: every opener sets editingEntry first (null from
    // the add button, the clicked entry from the list or calendar) and then sets showDialog to
    // true.
    var showDialog by remember { mutableStateOf(false) }
    var editingEntry by remember { mutableStateOf<LogEntry?>(null) }
    var showFilterSection by remember { mutableStateOf(false) }
    var showExportMenu by remember { mutableStateOf(false) }
    // Index into the two tabs built by TabRowTabs: 0 is the list, 1 the calendar.
    var selectedTab by remember { mutableStateOf(0) }

    // The share intent of a finished export together with its suggested file name.
    // BottomBarActions sets it, and it drives both the auto-save effect and the share/save dialog.
    // Sharing, dismissing the dialog or a started copy set it back to null.
    var pendingExport by remember { mutableStateOf<Pair<Intent, String>?>(null) }
    // Held here and passed to the add button, which requests fine location before opening the
    // entry dialog.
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
        // A null pendingExport means the export was already shared or dismissed, so there is no
        // source to copy from.
        val pair = pendingExport ?: return@rememberLauncherForActivityResult
        val intent = pair.first
        // The source file is read back from the EXTRA_STREAM extra that the view model put on the
        // share intent.
        val uriFromExport = intent.getParcelableExtra<android.net.Uri>(android.content.Intent.EXTRA_STREAM)
        // pendingExport is cleared only when the intent carried a stream URI; without one the
        // pending state is left as it is.
        if (uriFromExport != null) {
            // The completion callback is empty, so this screen reacts to nothing once the copy
            // ends.
            viewModel.saveExportToUri(uriFromExport, uri) { }
            pendingExport = null
        }
    }

    // With settingsAutoSaveExport on, a finished export goes straight to the save-to-file step.
    LaunchedEffect(pendingExport) {
        // The effect restarts only when pendingExport changes; autoSaveExport is read at that
        // moment and is not a key, so toggling the setting alone does not launch the picker. The
        // file name in the pair is offered to the picker as the default document name.
        pendingExport?.let { if (autoSaveExport) saveExportLauncher.launch(it.second) }
    }

    // The Box wraps the Scaffold so that the dialogs and the fireworks overlay below are drawn on
    // top of the whole scaffold, bars included.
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
                // The filter panel slides in and out with showFilterSection; its changes go
                // straight to viewModel.setFilter, which presumably feeds filteredEntries.
                AnimatedVisibility(visible = showFilterSection) {
                    FilterPanel(
                        filter = filterState,
                        dogs = dogs,
                        lang = lang,
                        strings = strings,
                        onFilterChange = viewModel::setFilter
                    )
                }

                // The tab row only reports the chosen index; the when below decides what is shown
                // for it.
                TabRow(selectedTabIndex = selectedTab) {
                    TabRowTabs(selectedTab, strings, onTabSelected = { selectedTab = it })
                }

                // Only the indices 0 and 1 can occur, because TabRowTabs builds exactly two tabs;
                // any other value would show nothing under the tab row.
                when (selectedTab) {
                    0 -> {
                        // entries is the already filtered list, so an active filter that matches
                        // nothing also shows this empty message.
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
                            // The list gets 16dp padding around its content and 8dp between cards.
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // A click on a card opens the entry dialog for that entry;
                                // deleting and sharing are wired inside entryItems.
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
                    // The calendar receives the same filtered entries as the list, so both views
                    // always agree on the filter.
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

        // The dialog is composed only while showDialog is true, and its onDismiss only hides it;
        // editingEntry keeps its last value until the next opener overwrites it.
        if (showDialog) {
            LogEntryDialog(
                viewModel = viewModel,
                editingEntry = editingEntry,
                onDismiss = { showDialog = false }
            )
        }

        // The overlay is shown while the view model's trigger is true; its onFinished calls
        // clearFireworksTrigger on the view model.
        if (triggerFireworks) {
            FireworksOverlay(onFinished = viewModel::clearFireworksTrigger)
        }

        // The progress dialog cannot be closed by the user: onDismissRequest does nothing and
        // there are no buttons. It disappears only when exportProgress returns to null.
        exportProgress?.let { progress ->
            AlertDialog(
                onDismissRequest = {},
                title = { Text(strings.exportingTitle) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // A value strictly between 0 and 1 draws a determinate bar, e.g. 0.4f
                        // fills 40%. Exactly 0f, exactly 1f and anything outside that range fall
                        // to the indeterminate bar.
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

/**
 * Fixed app title in the top bar; it is not taken from AppStrings, so it stays the same in every
 * language.
 */
@Composable
private fun MainTitle() {
    Text("💩 Hundeschiss Tracker")
}

/**
 * The settings gear in the top bar; the click is passed straight to the caller's navigation
 * callback.
 */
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
    // The file name is the last path segment of the intent's stream URI, e.g. a URI ending in
    // /log.csv gives "log.csv". Without a stream URI the name is empty, which leaves the dialog
    // title empty and the picker with no suggested name.
    val onReady: (Intent) -> Unit = { intent ->
        val uri = intent.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)
        onPendingExport(intent to (uri?.lastPathSegment ?: ""))
    }
    // The Box anchors the dropdown menu to the share icon button.
    Box {
        // The share icon only opens the menu; the export itself starts from a menu item.
        IconButton(onClick = { onExportMenuChange(true) }) {
            Icon(Icons.Default.Share, contentDescription = strings.exportCsv)
        }
        // The open state lives in MainScreen; this menu only reports open and close through
        // onExportMenuChange.
        DropdownMenu(expanded = showExportMenu, onDismissRequest = { onExportMenuChange(false) }) {
            // Each pair is a label and a view model export function. Every export function takes
            // the same onReady callback, so all four formats end in pendingExport the same way.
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
    // The chip also shows as selected while the panel is closed but a filter is in force, so a
    // narrowed list is visible at a glance.
    FilterChip(
        selected = showFilterSection || filterState.isActive,
        onClick = { onToggleFilter(!showFilterSection) },
        label = { Text(strings.calendarFilter) }
    )
    // The sync control exists only while logged in; syncNow is never reachable otherwise.
    if (isLoggedIn) {
        // The button is disabled while a sync runs, so a second syncNow cannot start on top of a
        // running one.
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
    // The permission request is launched but not awaited: onAddClick runs right after it, so the
    // entry dialog opens whether or not the user grants location.
    FloatingActionButton(onClick = {
        if (!locationPermissionState.status.isGranted) locationPermissionState.launchPermissionRequest()
        onAddClick()
    }) {
        // The icon's description reuses the galleryAdd string.
        Icon(Icons.Default.Add, contentDescription = strings.galleryAdd)
    }
}

/**
 * The order of the list sets the indices: the list view is tab 0 and the calendar view is tab 1.
 * MainScreen's when relies on this order.
 */
@Composable
private fun TabRowTabs(selectedTab: Int, strings: AppStrings, onTabSelected: (Int) -> Unit) {
    // A tab click only reports its index; the selected state is owned by MainScreen.
    listOf(strings.calendarViewList, strings.calendarViewCalendar).forEachIndexed { index, title ->
        Tab(selected = selectedTab == index, onClick = { onTabSelected(index) }, text = { Text(title) })
    }
}

/**
 * Builds a plain-text summary of one entry and opens the system share sheet with it, attaching the
 * entry's photo as a JPEG stream when the file exists. The lines follow the export column names
 * from AppStrings.
 */
fun shareEntry(context: Context, entry: LogEntry, dog: Dog?, lang: AppLanguage, strings: AppStrings) {
    // A German day.month.year hour:minute pattern, formatted in the device's default time zone
    // because no zone is set.
    val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
    // An eventType string that names no EventType constant is shared as a poop entry.
    val eventType = runCatching { EventType.valueOf(entry.eventType) }.getOrDefault(EventType.POOP)
    val text = buildString {
        // The header line is fixed text and is not localized.
        appendLine("💩 Hundeschiss Tracker")
        appendLine()
        // The dog line appears only when a dog was found for the entry.
        if (dog != null) appendLine("${strings.exportColDog}: ${dog.name}")
        appendLine("${strings.exportColDate}: ${dateFormat.format(Date(entry.timestamp))}")
        appendLine("${strings.exportColType}: ${eventType.emoji} ${eventType.label(lang)}")
        when (eventType) {
            EventType.POOP -> {
                // Stored values are comma-separated enum names. Each piece is trimmed and parsed
                // on its own, and a piece that matches no constant is dropped. A blank field
                // therefore gives an empty string, and the line for it is skipped below.
                val cons = entry.consistency.split(",")
                    .mapNotNull { runCatching { PoopConsistency.valueOf(it.trim()) }.getOrNull()?.label(lang) }
                    .joinToString(", ")
                // Sizes are shown as their emojis joined with no separator, e.g. two valid sizes
                // give two emojis side by side.
                val size = entry.poopSize.split(",")
                    .mapNotNull { runCatching { PoopSize.valueOf(it.trim()) }.getOrNull()?.emoji }
                    .joinToString("")
                val color = entry.poopColor.split(",")
                    .mapNotNull { runCatching { PoopColor.valueOf(it.trim()) }.getOrNull()?.label(lang) }
                    .joinToString(", ")
                if (cons.isNotBlank()) appendLine("${strings.exportColConsistency}: $cons")
                if (size.isNotBlank()) appendLine("${strings.exportColSize}: $size")
                if (color.isNotBlank()) appendLine("${strings.exportColColor}: $color")
            }
            // For pee entries the consistency field holds PeeClarity names instead of
            // PoopConsistency names.
            EventType.PEE -> {
                val clarity = entry.consistency.split(",")
                    .mapNotNull { runCatching { PeeClarity.valueOf(it.trim()) }.getOrNull()?.label(lang) }
                    .joinToString(", ")
                val color = entry.peeColor.split(",")
                    .mapNotNull { runCatching { PeeColor.valueOf(it.trim()) }.getOrNull()?.label(lang) }
                    .joinToString(", ")
                if (clarity.isNotBlank()) appendLine("${strings.exportColCloudiness}: $clarity")
                if (color.isNotBlank()) appendLine("${strings.exportColColor}: $color")
            }
            // Medication and food details are free text and are copied as they are, each line only
            // when not blank.
            EventType.MEDS -> {
                if (entry.medType.isNotBlank()) appendLine("${strings.exportSummaryMedication}: ${entry.medType}")
                if (entry.medAmount.isNotBlank()) appendLine("${strings.exportSummaryMedicationAmount}: ${entry.medAmount}")
            }
            EventType.FOOD -> {
                if (entry.foodType.isNotBlank()) appendLine("${strings.exportSummaryFoodType}: ${entry.foodType}")
                if (entry.foodAmount.isNotBlank()) appendLine("${strings.exportSummaryPortion}: ${entry.foodAmount}")
            }
            else -> {}
        }
        // Without an address, raw coordinates go out with 5 decimals and a decimal point in any
        // locale, e.g. "52.52000, 13.40500".
        if (entry.address.isNotBlank()) appendLine("${strings.exportColAddress}: ${entry.address}")
        else appendLine("${strings.exportColPosition}: %.5f, %.5f".format(Locale.US, entry.latitude, entry.longitude))
        // The comment goes last; blank comments are left out.
        if (entry.comment.isNotBlank()) appendLine("${strings.exportColComment}: ${entry.comment}")
    }
    // An empty photoPath means there is no photo; a path whose file is gone is caught by the
    // exists check below.
    val photoFile = if (entry.photoPath.isNotEmpty()) File(entry.photoPath) else null
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        // With a photo the intent becomes an image share whose text rides along in EXTRA_TEXT;
        // without one it is a plain text share.
        if (photoFile != null && photoFile.exists()) {
            type = "image/jpeg"
            // getUriForFile throws IllegalArgumentException unless the file lies under a path
            // configured for the FileProvider with this authority, so the authority string must
            // match the app's provider declaration.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile)
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the receiving app open the content URI without file access of
            // its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            type = "text/plain"
        }
        // trim removes the trailing newline that the last appendLine added.
        putExtra(Intent.EXTRA_TEXT, text.trim())
    }
    // The chooser title reuses the galleryAdd string.
    context.startActivity(Intent.createChooser(shareIntent, strings.galleryAdd))
}

/**
 * Edits a FilterState through onFilterChange only. Every change builds a new copy of the given
 * filter, so the panel holds no filter data of its own beyond which date picker is open.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun FilterPanel(
    filter: FilterState,
    dogs: List<Dog>,
    lang: AppLanguage,
    strings: AppStrings,
    onFilterChange: (FilterState) -> Unit
) {
    // The dates are formatted in UTC because the Material 3 DatePicker reports the selected day as
    // milliseconds at UTC midnight. Formatting in a zone west of UTC would show the previous day.
    val dateDisplayFmt = remember { SimpleDateFormat("dd.MM.yy", Locale.GERMANY).apply { timeZone = TimeZone.getTimeZone("UTC") } }
    // The two flags are independent, and each controls one DatePickerDialog further down.
    var showFromPicker by remember { mutableStateOf(false) }
    var showToPicker   by remember { mutableStateOf(false) }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        color    = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 2.dp
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {

            // ── Sort ──────────────────────────────────────────────────────
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The two sort chips always show exactly one as selected, since both read the
                // single sortAscending flag.
                FilterChip(
                    selected = !filter.sortAscending,
                    onClick  = { onFilterChange(filter.copy(sortAscending = false)) },
                    label    = { Text(strings.filterSortNewestFirst) }
                )
                FilterChip(
                    selected = filter.sortAscending,
                    onClick  = { onFilterChange(filter.copy(sortAscending = true)) },
                    label    = { Text(strings.filterSortOldestFirst) }
                )
            }

            // ── Event Type ────────────────────────────────────────────────
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per EventType constant, in declaration order.
                EventType.entries.forEach { type ->
                    val selected = type in filter.eventTypes
                    // A click toggles the type in the eventTypes set: removed if present, added if
                    // absent. Emptying the set is allowed here.
                    FilterChip(
                        selected = selected,
                        onClick  = {
                            val updated = if (selected) filter.eventTypes - type
                                         else filter.eventTypes + type
                            onFilterChange(filter.copy(eventTypes = updated))
                        },
                        label = { Text(type.label(lang)) }
                    )
                }
            }

            // ── Dogs ──────────────────────────────────────────────────────
            if (dogs.isNotEmpty()) {
                // Dog chips work like the type chips but toggle dog ids in dogIds. The row is
                // hidden when there are no dogs.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    dogs.forEach { dog ->
                        val selected = dog.id in filter.dogIds
                        FilterChip(
                            selected = selected,
                            onClick  = {
                                val updated = if (selected) filter.dogIds - dog.id
                                             else filter.dogIds + dog.id
                                onFilterChange(filter.copy(dogIds = updated))
                            },
                            label = {
                                val genderIcon = when (dog.gender) {
                                    // gender is stored as a string and compared with the enum
                                    // names. Any other value, including an empty one, gets a
                                    // bullet.
                                    DogGender.MALE.name -> "\u2642"   // ♂
                                    DogGender.FEMALE.name -> "\u2640" // ♀
                                    else -> "\u2022"   // •
                                }
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("$genderIcon ")
                                    // An 8dp dot in the dog's own colour; colorArgb is read as a
                                    // packed ARGB int by Color(Int).
                                    Box(
                                        modifier = Modifier
                                            .size(8.dp)
                                            .clip(CircleShape)
                                            .background(Color(dog.colorArgb))
                                    )
                                    // The spacer keeps the coloured dot off the name.
                                    Spacer(Modifier.width(4.dp))
                                    Text(dog.name)
                                }
                            }
                        )
                    }
                }
            }

            // ── Date Range + Reset ────────────────────────────────────────
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The from button only opens its picker; the label shows the chosen date when one
                // is set, e.g. the from label, a colon and a two-digit-year date.
                OutlinedButton(
                    onClick = { showFromPicker = true },
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    Text(
                        filter.dateFrom?.let { "${strings.filterFrom}: ${dateDisplayFmt.format(it)}" }
                            ?: strings.filterFrom,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // The until button mirrors the from button, but for dateTo.
                OutlinedButton(
                    onClick = { showToPicker = true },
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    Text(
                        filter.dateTo?.let { "${strings.filterUntil}: ${dateDisplayFmt.format(it)}" }
                            ?: strings.filterUntil,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // Reset is only offered while isActive reports a non-default filter.
                if (filter.isActive) {
                    // Reset replaces the whole filter with a default FilterState, sort order
                    // included.
                    TextButton(onClick = { onFilterChange(FilterState()) }) {
                        Text(strings.filterReset, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }

    // The picker state is created inside the if, so each opening starts again from the current
    // filter value and not from the last unconfirmed choice.
    if (showFromPicker) {
        // A null dateFrom opens the picker with no day selected.
        val state = rememberDatePickerState(initialSelectedDateMillis = filter.dateFrom)
        // Dismissing by tapping outside only closes the picker and leaves dateFrom as it was.
        DatePickerDialog(
            onDismissRequest = { showFromPicker = false },
            confirmButton = {
                TextButton(onClick = {
                    onFilterChange(filter.copy(dateFrom = state.selectedDateMillis))
                    showFromPicker = false
                }) { Text("OK") }
            },
            // Clears the start date and closes the picker
            dismissButton = {
                TextButton(onClick = {
                    onFilterChange(filter.copy(dateFrom = null))
                    showFromPicker = false
                }) { Text(strings.filterReset) }
            }
        ) { DatePicker(state = state) }
    }

    // Same flow as the from picker, applied to dateTo.
    if (showToPicker) {
        val state = rememberDatePickerState(initialSelectedDateMillis = filter.dateTo)
        DatePickerDialog(
            onDismissRequest = { showToPicker = false },
            confirmButton = {
                TextButton(onClick = {
                    onFilterChange(filter.copy(dateTo = state.selectedDateMillis))
                    showToPicker = false
                }) { Text("OK") }
            },
            // Clears the end date and closes the picker
            dismissButton = {
                TextButton(onClick = {
                    onFilterChange(filter.copy(dateTo = null))
                    showToPicker = false
                }) { Text(strings.filterReset) }
            }
        ) { DatePicker(state = state) }
    }
}

/**
 * Draws one entry as a card: an optional dog header, then a summary, the time, the place, an
 * optional comment, and share and delete buttons. The derived texts are cached with remember and
 * keyed on the entry fields they read.
 */
@Composable
private fun LogEntryCard(
    entry: LogEntry,
    dog: Dog?,
    lang: AppLanguage,
    strings: AppStrings,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onShare: () -> Unit,
) {
    // The formatter is created once per card and uses the device's default time zone.
    val dateFormat = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY) }
    // Uses the same fallback as shareEntry: an unknown type string is treated as POOP.
    val eventType = remember(entry.eventType) {
        runCatching { EventType.valueOf(entry.eventType) }.getOrDefault(EventType.POOP)
    }
    // For poop entries the size emojis replace the type emoji, e.g. a valid size name gives its
    // emoji. No valid size gives null, and the plain type emoji is used instead.
    val stoolEmoji = remember(entry.eventType, entry.poopSize) {
        if (eventType == EventType.POOP) {
            entry.poopSize.split(",")
                .mapNotNull { runCatching { PoopSize.valueOf(it.trim()) }.getOrNull()?.emoji }
                .joinToString("")
                .ifEmpty { null }
        } else null
    }
    // The keys list every entry field the detail text reads, plus lang, so a language change
    // rebuilds the labels.
    val eventDetail = remember(
        entry.eventType, entry.consistency, entry.poopColor, entry.peeColor,
        entry.medType, entry.medAmount, entry.foodType, entry.foodAmount,
        lang
    ) {
        // Each comma-separated piece is trimmed and parsed inside runCatching, so an unknown name
        // is dropped and does not throw. A blank field splits into one empty piece, which fails to
        // parse, so the result is null.
        fun resolveList(raw: String, parse: (String) -> String?): String? =
            raw.split(",")
                .mapNotNull { runCatching { parse(it.trim()) }.getOrNull() }
                .joinToString(", ")
                .ifEmpty { null }

        // The when has no else branch, so it must cover every EventType constant; adding a
        // constant requires a new branch here.
        when (eventType) {
            EventType.POOP -> {
                val consistency = resolveList(entry.consistency) { PoopConsistency.valueOf(it).label(lang) }
                val color       = resolveList(entry.poopColor)  { PoopColor.valueOf(it).label(lang) }
                // Consistency and colour are joined with " · ", e.g. two resolved labels give
                // "first · second". When both are null the result is null and the card falls back
                // to the type label.
                listOfNotNull(consistency, color).joinToString(" · ").ifEmpty { null }
            }
            EventType.PEE -> {
                // Pee clarity is read from the consistency field, as in shareEntry.
                val clarity = resolveList(entry.consistency) { PeeClarity.valueOf(it).label(lang) }
                val color   = resolveList(entry.peeColor)    { PeeColor.valueOf(it).label(lang) }
                listOfNotNull(clarity, color).joinToString(" · ").ifEmpty { null }
            }
            // Medication type and amount are free text; blank parts are left out, and a text with
            // both blank becomes null.
            EventType.MEDS -> listOfNotNull(
                entry.medType.ifBlank { null },
                entry.medAmount.ifBlank { null }
            ).joinToString(" · ").ifEmpty { null }
            EventType.FOOD -> listOfNotNull(
                entry.foodType.ifBlank { null },
                entry.foodAmount.ifBlank { null }
            ).joinToString(" · ").ifEmpty { null }
            // Special entries have no detail text, so their card always shows the type label.
            EventType.SPECIAL -> null
        }
    }

    // The label is cached per type string and language; it is used only when eventDetail is null.
    val eventTypeLabel = remember(entry.eventType, lang) { eventType.label(lang) }

    // Clicking anywhere on the card, apart from the icon buttons, calls onClick, which opens the
    // edit dialog.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Without a matching dog the card has no header row and starts directly with the
            // content.
            if (dog != null) {
                // Header row with the dog's photo and name
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A non-empty photoPath is loaded by Coil and cropped into a 28dp circle;
                    // otherwise a dog emoji on the container colour takes its place.
                    if (dog.photoPath.isNotEmpty()) {
                        AsyncImage(
                            model = dog.photoPath,
                            contentDescription = dog.name,
                            modifier = Modifier.size(28.dp).clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Box(
                            modifier = Modifier.size(28.dp).clip(CircleShape)
                                .background(MaterialTheme.colorScheme.primaryContainer),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("🐕", style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    Text(dog.name, style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary)
                }
                // The divider separates the dog header from the entry content and appears only
                // together with the header.
                HorizontalDivider(modifier = Modifier.padding(horizontal = 12.dp))
            }

            // Content row — action buttons vertically centered relative to text
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The weight makes the text column take all the width the two icon buttons leave
                // over.
                Column(modifier = Modifier.weight(1f)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Shows the size emojis if there are any, otherwise the type's own emoji.
                        Text(stoolEmoji ?: eventType.emoji, style = MaterialTheme.typography.titleMedium)
                        Text(eventDetail ?: eventTypeLabel, style = MaterialTheme.typography.titleSmall)
                    }
                    Text(
                        dateFormat.format(Date(entry.timestamp)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Without an address the card shows coordinates with four decimals.
                    // String.format here uses the default locale, so the decimal separator follows
                    // the device, e.g. a German locale prints commas; shareEntry always uses a
                    // point.
                    val locationStr = entry.address.ifBlank {
                        String.format("%.4f, %.4f", entry.latitude, entry.longitude)
                    }
                    Text(locationStr, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    // Only a non-blank comment adds a line.
                    if (entry.comment.isNotBlank()) {
                        Text(entry.comment, modifier = Modifier.padding(top = 4.dp),
                            style = MaterialTheme.typography.bodyMedium)
                    }
                }
                Spacer(modifier = Modifier.width(4.dp))
                // Share calls shareEntry with this card's entry and dog.
                IconButton(onClick = onShare) {
                    Icon(Icons.Default.Share, contentDescription = strings.exportShare)
                }
                // Delete calls the view model at once; this card asks for no confirmation.
                IconButton(onClick = onDelete) {
                    Icon(Icons.Default.Delete, contentDescription = strings.delete)
                }
            }
        }
    }
}

/** The list's rows: one LogEntryCard per entry, with its dog, share and delete. */
fun LazyListScope.entryItems(
    entries: List<LogEntry>,
    lang: AppLanguage,
    strings: AppStrings,
    dogs: List<Dog>,
    onEntryClick: (LogEntry) -> Unit,
    viewModel: MainViewModel,
    context: Context
) {
    // One item per entry, in the order of the list it is given.
    items(entries) { entry ->
        val dog = dogs.find { it.id == entry.dogId }
        LogEntryCard(
            entry = entry,
            dog = dog,
            lang = lang,
            strings = strings,
            onClick = { onEntryClick(entry) },
            onDelete = { viewModel.deleteEntry(entry) },
            onShare = { shareEntry(context, entry, dog, lang, strings) }
        )
    }
}
