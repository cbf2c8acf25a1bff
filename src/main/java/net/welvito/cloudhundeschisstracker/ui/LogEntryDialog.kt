/*
 * Shows a full-screen form that adds a log entry or edits one: time, dog, event type, the choices
 * for that type, comment, address, map position and a photo. Every field is seeded once from the
 * edited entry, or from a default LogEntry, into remembered state. Nothing is written until Save,
 * which passes a copy of base with the state values to viewModel.saveEntry and then closes the
 * form. The device's last fix or a map pan sets the position, and a delayed reverse geocode turns
 * it into the address. Photos come from the camera into a prepared file or from the gallery
 * through importPhoto; PhotoViewer rotates and crops them, and photoVersion is bumped so the
 * preview reloads.
 */
package net.welvito.cloudhundeschisstracker.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.location.Geocoder
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import java.io.File
import java.io.FileOutputStream
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import net.welvito.cloudhundeschisstracker.data.EventType
import net.welvito.cloudhundeschisstracker.data.LogEntry
import net.welvito.cloudhundeschisstracker.data.PeeClarity
import net.welvito.cloudhundeschisstracker.data.PeeColor
import net.welvito.cloudhundeschisstracker.data.PeeTime
import net.welvito.cloudhundeschisstracker.data.PoopColor
import net.welvito.cloudhundeschisstracker.data.PoopConsistency
import net.welvito.cloudhundeschisstracker.data.PoopSize
import net.welvito.cloudhundeschisstracker.viewmodel.MainViewModel

// Copies the picked image into the app's pictures directory as a JPEG and stores its path.
private suspend fun importPhoto(context: Context, uri: Uri, photoPath: MutableState<String>) =
    withContext(Dispatchers.IO) {
        // Any exception while opening, decoding or writing is caught and dropped, so a failed
        // import leaves photoPath as it was.
        runCatching {
            // Uses the same PHOTO_<timestamp>.jpg pattern as camera shots, with one-second
            // resolution.
            val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val dest = File(
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "PHOTO_$ts.jpg"
            )
            // Decoding to a Bitmap and encoding it again turns any format BitmapFactory reads into
            // a JPEG. If the stream cannot be opened or the image cannot be decoded, the block
            // returns before any file is written.
            val bitmap = context.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream)
            } ?: return@runCatching
            FileOutputStream(dest).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            // The bitmap is not shown anywhere, so its pixel memory is freed as soon as the file
            // is written.
            bitmap.recycle()
            // photoPath is Compose state, so it is set on the main thread and only after the file
            // is complete.
            withContext(Dispatchers.Main) { photoPath.value = dest.absolutePath }
        }
    }

/**
 * Adds an entry (editingEntry null) or edits one. Multi-choice fields hold comma-separated enum
 * names, the form LogEntryCard, shareEntry and the exports split.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class, ExperimentalPermissionsApi::class)
@Composable
fun LogEntryDialog(
    viewModel: MainViewModel,
    editingEntry: LogEntry?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val s = LocalAppStrings.current
    val lang = LocalAppLanguage.current
    val scope = rememberCoroutineScope()
    // The dog list is read as it stands. The type lists start empty until their flows emit, so
    // suggestion chips show up only after that.
    val dogs by viewModel.dogs.collectAsStateWithLifecycle()
    val medTypes by viewModel.medTypes.collectAsStateWithLifecycle(emptyList())
    val foodTypes by viewModel.foodTypes.collectAsStateWithLifecycle(emptyList())

    // A new entry starts from LogEntry's defaults, so its preselected choices are those of a new row.
    val base = remember { editingEntry ?: LogEntry(latitude = 0.0, longitude = 0.0) }
    // Non-lenient parsing rejects out-of-range values such as day 32 instead of rolling them into
    // the next month.
    val dateFormat = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).apply { isLenient = false } }
    // Only the raw text is state. It is parsed again on every recomposition, and a null result
    // both disables Save and marks the field as an error.
    var timeText by remember { mutableStateOf(dateFormat.format(Date(base.timestamp))) }
    val timestamp = parseEntryTime(dateFormat, timeText)
    // 0 is the id of the "no dog" chip.
    var dogId by remember { mutableLongStateOf(base.dogId) }
    // An eventType string that matches no enum name falls back to POOP instead of throwing.
    var eventType by remember {
        mutableStateOf(runCatching { EventType.valueOf(base.eventType) }.getOrDefault(EventType.POOP))
    }
    // One value serves both poop consistency and pee cloudiness; Save keeps only the names that
    // fit the chosen type.
    val consistency = remember { mutableStateOf(base.consistency) }
    val poopSize = remember { mutableStateOf(base.poopSize) }
    val poopColor = remember { mutableStateOf(base.poopColor) }
    val peeColor = remember { mutableStateOf(base.peeColor) }
    val peeTime = remember { mutableStateOf(base.peeTime) }
    val medType = remember { mutableStateOf(base.medType) }
    val medAmount = remember { mutableStateOf(base.medAmount) }
    val foodType = remember { mutableStateOf(base.foodType) }
    val foodAmount = remember { mutableStateOf(base.foodAmount) }
    val comment = remember { mutableStateOf(base.comment) }
    val address = remember { mutableStateOf(base.address) }
    val photoPath = remember { mutableStateOf(base.photoPath) }
    // Rotate and crop write over the same file, so the preview's cache key needs a version.
    var photoVersion by remember { mutableIntStateOf(0) }
    // Opens PhotoViewer over the form while true.
    var showPhoto by remember { mutableStateOf(false) }

    // A new entry has no position until the device reports one or the map is panned.
    var position by remember { mutableStateOf(editingEntry?.let { it.latitude to it.longitude }) }
    // gps is only passed to the map as the device's own position; the entry's place is position.
    var gps by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    // The add button asks for this permission as the dialog opens, so the grant can come later.
    val locationPermission = rememberPermissionState(Manifest.permission.ACCESS_FINE_LOCATION)
    // Keyed on the grant flag, this runs on first composition and again when the grant turns true.
    // The fix always updates gps but only fills position when none exists yet, so a stored or
    // panned position is kept.
    LaunchedEffect(locationPermission.status.isGranted) {
        if (locationPermission.status.isGranted) lastKnownLocation(context)?.let { fix ->
            gps = fix
            if (position == null) position = fix
        }
    }
    LaunchedEffect(position) {
        // Nothing is looked up while no position exists.
        val (lat, lon) = position ?: return@LaunchedEffect
        // Opening an entry keeps its stored address; only a moved position looks it up again.
        if (editingEntry != null && lat == editingEntry.latitude && lon == editingEntry.longitude) return@LaunchedEffect
        // Panning reports every step; the wait lets only the position where it stops be looked up.
        delay(500)
        // The geocoder call blocks, so it runs on IO. A null result writes the unknown-address
        // text, and any result replaces an address the user typed.
        address.value = withContext(Dispatchers.IO) { reverseGeocode(context, lat, lon) } ?: s.addressUnknown
    }

    val cameraPermission = rememberPermissionState(Manifest.permission.CAMERA)
    // Holds the file handed to the camera; it becomes photoPath only when the capture succeeds, so
    // a cancelled shot keeps the previous photo.
    val pendingPhoto = remember { mutableStateOf("") }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) { photoPath.value = pendingPhoto.value; photoVersion++ }
    }
    // GetContent returns null when the user backs out; photoVersion is bumped after importPhoto
    // has finished.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { importPhoto(context, uri, photoPath); photoVersion++ }
    }

    // Without the platform default width the Scaffold can fill the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                TopAppBar(
                    title = { Text(if (editingEntry == null) s.addEntryTitle else s.editEntryTitle) },
                    navigationIcon = {
                        IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = s.commonClose) }
                    },
                    actions = {
                        TextButton(enabled = timestamp != null, onClick = {
                            // consistency holds poop consistency or pee clarity; only the chosen type's names stay.
                            val consistencyNames = when (eventType) {
                                // Example: if names were picked under POOP and the type is then
                                // switched to PEE, the poop names are dropped at save. MEDS, FOOD
                                // and SPECIAL get an empty list, so consistency is saved as an
                                // empty string. All other fields are saved whatever the type. A
                                // missing position keeps base's coordinates, which are 0.0 for a
                                // new entry.
                                EventType.POOP -> PoopConsistency.entries
                                EventType.PEE -> PeeClarity.entries
                                else -> emptyList()
                            }.map { it.name }
                            viewModel.saveEntry(
                                base.copy(
                                    timestamp = timestamp ?: base.timestamp,
                                    latitude = position?.first ?: base.latitude,
                                    longitude = position?.second ?: base.longitude,
                                    eventType = eventType.name,
                                    consistency = consistency.value.split(",").filter { it in consistencyNames }.joinToString(","),
                                    poopSize = poopSize.value,
                                    poopColor = poopColor.value,
                                    peeColor = peeColor.value,
                                    peeTime = peeTime.value,
                                    photoPath = photoPath.value,
                                    address = address.value.trim(),
                                    comment = comment.value.trim(),
                                    dogId = dogId,
                                    medAmount = medAmount.value.trim(),
                                    medType = medType.value.trim(),
                                    foodAmount = foodAmount.value.trim(),
                                    foodType = foodType.value.trim(),
                                )
                            )
                            onDismiss()
                        }) { Text(s.commonSave) }
                    }
                )
            }
        ) { p ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(p)
                    .padding(horizontal = 16.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Free text, checked only through parseEntryTime; a trimmed value must match
                // dd.MM.yyyy HH:mm exactly.
                OutlinedTextField(
                    value = timeText,
                    onValueChange = { timeText = it },
                    label = { Text(s.addEntryTime) },
                    isError = timestamp == null,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Text(s.addEntryDog, style = MaterialTheme.typography.labelLarge)
                // The no-dog option (id 0) is put in front of the loaded dogs, and exactly one
                // chip is selected at a time.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    (listOf(0L to s.addEntryNoDog) + dogs.map { it.id to it.name }).forEach { (id, name) ->
                        FilterChip(selected = dogId == id, onClick = { dogId = id }, label = { Text(name) })
                    }
                }
                Text(s.addEntryEventType, style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Switching type keeps the other types' state, so returning to a type shows
                    // the earlier choices again.
                    EventType.entries.forEach { type ->
                        FilterChip(
                            selected = eventType == type,
                            onClick = { eventType = type },
                            label = { Text("${type.emoji} ${type.label(lang)}") }
                        )
                    }
                }
                // Poop consistency is a multi-choice and pee cloudiness a single choice, but both
                // edit the same consistency value.
                when (eventType) {
                    EventType.POOP -> {
                        ChoiceChips(s.addEntryConsistency, PoopConsistency.entries.map { it.name to it.label(lang) }, consistency, multi = true)
                        ChoiceChips(s.addEntrySize, PoopSize.entries.map { it.name to "${it.emoji} ${it.label(lang)}" }, poopSize, multi = false)
                        ChoiceChips(s.addEntryColor, PoopColor.entries.map { it.name to it.label(lang) }, poopColor, multi = true)
                    }
                    EventType.PEE -> {
                        // Names left over from the poop chips match no cloudiness chip, so none of
                        // them shows as selected.
                        ChoiceChips(s.addEntryCloudiness, PeeClarity.entries.map { it.name to it.label(lang) }, consistency, multi = false)
                        ChoiceChips(s.addEntryColor, PeeColor.entries.map { it.name to it.label(lang) }, peeColor, multi = true)
                        ChoiceChips(s.addEntryPeeTime, PeeTime.entries.map { it.name to it.label(lang) }, peeTime, multi = false)
                    }
                    EventType.MEDS -> {
                        // Previously used medication names are offered as fill-in chips.
                        EntryTextField(s.feedAmountMedication, medType, medTypes)
                        EntryTextField(s.feedAmountTitle, medAmount)
                    }
                    EventType.FOOD -> {
                        EntryTextField(s.feedAmountFoodType, foodType, foodTypes)
                        EntryTextField(s.feedAmountPortion, foodAmount)
                    }
                    // Special events have only the shared comment, address, map and photo fields.
                    EventType.SPECIAL -> {}
                }
                EntryTextField(s.addEntryComment, comment)
                // Editable, but the next geocode after a position change replaces it.
                EntryTextField(s.addEntryAddress, address)
                // Null coordinates from the map are ignored by the callback.
                OsmMapView(
                    latitude = position?.first,
                    longitude = position?.second,
                    gpsLatitude = gps?.first,
                    gpsLongitude = gps?.second,
                    modifier = Modifier.fillMaxWidth().height(220.dp),
                    onLocationChanged = { lat, lon ->
                        // Centring the map reports its centre back, rounded to a pixel; only a pan
                        // beyond that (about 2 m) moves the entry, so an opened entry keeps its place.
                        val old = position
                        if (lat != null && lon != null &&
                            (old == null || abs(lat - old.first) + abs(lon - old.second) > 2e-5)
                        ) position = lat to lon
                    }
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = {
                        if (cameraPermission.status.isGranted) {
                            // The camera app writes to this file. The URI comes from FileProvider
                            // with the authority packageName.fileprovider, which must match the
                            // provider declared for the app.
                            val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                            val file = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "PHOTO_$ts.jpg")
                            pendingPhoto.value = file.absolutePath
                            cameraLauncher.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
                        } else {
                            // Without the permission a tap only asks for it; the user taps again
                            // to take the photo.
                            cameraPermission.launchPermissionRequest()
                        }
                    }, modifier = Modifier.weight(1f)) { Text(s.addEntryPhoto) }
                    OutlinedButton(onClick = { galleryLauncher.launch("image/*") }, modifier = Modifier.weight(1f)) {
                        Text(s.dogDialogGallery)
                    }
                }
                // An empty path means no photo.
                if (photoPath.value.isNotEmpty()) {
                    // Because the cache key includes photoVersion, a file rewritten under the same
                    // path is decoded again instead of being served from the memory cache.
                    AsyncImage(
                        model = ImageRequest.Builder(context).data(File(photoPath.value))
                            .memoryCacheKey("${photoPath.value}#$photoVersion").build(),
                        contentDescription = s.addEntryPhoto,
                        modifier = Modifier.fillMaxWidth().height(200.dp).clickable { showPhoto = true },
                        contentScale = ContentScale.Crop
                    )
                }
                // Leaves room below the last element when the form is scrolled to the end.
                Spacer(Modifier.height(16.dp))
            }
        }
        // Shown inside the form's dialog, so it opens as a further dialog above it.
        if (showPhoto) {
            // Saving rewrites the file in place, so the version bump is what refreshes the
            // preview.
            PhotoViewer(photoPath.value, s, onSaved = { photoVersion++ }, onDismiss = { showPhoto = false })
        }
    }
}

/** The typed time in milliseconds, or null when the whole text isn't a valid dd.MM.yyyy HH:mm. */
private fun parseEntryTime(format: SimpleDateFormat, text: String): Long? {
    // Parsing starts at the first character; afterwards the index marks where it stopped.
    val pos = ParsePosition(0)
    // parse alone accepts trailing text, so the whole input must have been read.
    val date = format.parse(text.trim(), pos)
    // Example: a valid time followed by "abc" parses to a date, but the index stops before the
    // end, so the result is null. The index is compared with the trimmed length because the
    // trimmed text was parsed.
    return if (date != null && pos.index == text.trim().length) date.time else null
}

/** Chips for one enum field; state holds the chosen names comma-separated, in the enum's order. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChoiceChips(label: String, options: List<Pair<String, String>>, state: MutableState<String>, multi: Boolean) {
    // An empty value splits into one empty name that matches no option, so nothing shows as
    // selected. Trimming tolerates spaces after commas.
    val chosen = state.value.split(",").map { it.trim() }.toSet()
    Text(label, style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (name, text) ->
            val selected = name in chosen
            FilterChip(selected = selected, label = { Text(text) }, onClick = {
                // Tapping a chosen chip clears it, so a single choice can be left empty too.
                val next = when {
                    selected -> chosen - name
                    // Multi-choice adds to the set; a single choice replaces it with the tapped
                    // name alone.
                    multi -> chosen + name
                    else -> setOf(name)
                }
                state.value = options.map { it.first }.filter { it in next }.joinToString(",")
            })
        }
    }
}

/** A text field; the names used before, if given, show below it as chips that fill it in. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EntryTextField(label: String, state: MutableState<String>, suggestions: List<String> = emptyList()) {
    // Every keystroke goes straight to state; trimming happens only on save.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth()
    )
    if (suggestions.isNotEmpty()) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A suggestion replaces the whole text rather than appending to it.
        suggestions.forEach { name -> SuggestionChip(onClick = { state.value = name }, label = { Text(name) }) }
    }
}

/** The freshest last known fix of any enabled provider; the caller has checked the permission. */
@SuppressLint("MissingPermission")
private fun lastKnownLocation(context: Context): Pair<Double, Double>? {
    // Without a LocationManager there is no fix.
    val lm = context.getSystemService(LocationManager::class.java) ?: return null
    // Only enabled providers are read, and only their cached fixes; no new fix is requested.
    // Providers that return null or throw are skipped, and the newest fix by time wins. Example: a
    // GPS fix ten minutes old loses to a network fix one minute old.
    return lm.getProviders(true)
        .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.time }
        ?.let { it.latitude to it.longitude }
}

/** The first address line at the position, or null when the geocoder has none or fails. */
@Suppress("DEPRECATION")
private fun reverseGeocode(context: Context, lat: Double, lon: Double): String? = runCatching {
    // Asks for at most one result and takes its first line. Exceptions such as an IOException from
    // a missing geocoder backend become null.
    Geocoder(context, Locale.getDefault()).getFromLocation(lat, lon, 1)?.firstOrNull()?.getAddressLine(0)
}.getOrNull()

/**
 * The photo full screen: rotate in quarter turns and drag the crop frame; save writes both into
 * the file. The saver rotates before it crops, so the frame lies over the rotated image.
 */
@Composable
private fun PhotoViewer(photoPath: String, s: AppStrings, onSaved: () -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val fullBitmap = remember { mutableStateOf<Bitmap?>(null) }
    var rotation by remember { mutableIntStateOf(0) }
    // The crop frame is stored as fractions from 0 to 1 of the shown image's width and height,
    // starting as the whole image.
    val cropLeft = remember { mutableStateOf(0f) }
    val cropTop = remember { mutableStateOf(0f) }
    val cropRight = remember { mutableStateOf(1f) }
    val cropBottom = remember { mutableStateOf(1f) }
    // -1 means no handle is being dragged.
    val dragHandle = remember { mutableIntStateOf(-1) }
    // While true, rotate and save are disabled so a second save cannot start.
    val isSaving = remember { mutableStateOf(false) }
    // Keyed on the path, the load runs on IO and fills fullBitmap, which stays null until then.
    LaunchedEffect(photoPath) { withContext(Dispatchers.IO) { FullscreenBitmapLoader(photoPath, fullBitmap)() } }
    // A new rotated copy is made only when the bitmap or the rotation changes. For 90 and 270
    // degrees width and height swap, e.g. 4000x3000 becomes 3000x4000.
    val shown = remember(fullBitmap.value, rotation) {
        fullBitmap.value?.let { bmp ->
            val m = Matrix().apply { postRotate(rotation.toFloat()) }
            Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true).asImageBitmap()
        }
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = s.commonClose, tint = Color.White) }
                Spacer(Modifier.weight(1f))
                IconButton(enabled = !isSaving.value, onClick = {
                    rotation = (rotation + 90) % 360
                    // The fractions belong to the previous orientation, so the frame starts over.
                    cropLeft.value = 0f; cropTop.value = 0f; cropRight.value = 1f; cropBottom.value = 1f
                }) { Icon(Icons.Default.Refresh, contentDescription = null, tint = Color.White) }
                // Enabled once the bitmap is loaded. isSaving is set before the coroutine starts,
                // and the saver receives it along with onSaved and onDismiss.
                TextButton(enabled = shown != null && !isSaving.value, onClick = {
                    isSaving.value = true
                    scope.launch {
                        FullscreenPhotoSaver(
                            photoPath, rotation, cropLeft.value, cropTop.value, cropRight.value, cropBottom.value,
                            isSaving, onSaved, onDismiss
                        )()
                    }
                }) { Text(s.commonSave) }
            }
            // Gives the pixel size of the area left below the toolbar.
            if (shown != null) BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                val cw = constraints.maxWidth.toFloat()
                val ch = constraints.maxHeight.toFloat()
                // ContentScale.Fit draws the image centred at this scale; the crop pieces work in
                // these pixels.
                val scale = minOf(cw / shown.width, ch / shown.height)
                // Example: a 1080x1800 area with a 3000x4000 image gives scale min(0.36, 0.45) =
                // 0.36, so the image is 1080x1440 with an offset of (0, 180).
                val imgW = shown.width * scale
                val imgH = shown.height * scale
                // These offsets are the letterbox margins left on each side by centring.
                val imgLeft = (cw - imgW) / 2f
                val imgTop = (ch - imgH) / 2f
                // ContentScale.Fit places the image exactly as computed above, so the overlay
                // lines up with it.
                Image(shown, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                Canvas(
                    modifier = Modifier.fillMaxSize().pointerInput(imgLeft, imgTop, imgW, imgH) {
                        cropOverlayPointerInput(
                            imgLeft, imgW, imgTop, imgH, cropLeft, cropTop, cropRight, cropBottom, dragHandle
                        ) { _, _, _, _ -> }
                    },
                    onDraw = CropOverlayCanvas(imgLeft, imgW, imgTop, imgH, cw, ch, cropLeft, cropTop, cropRight, cropBottom)
                )
            }
        }
    }
}
