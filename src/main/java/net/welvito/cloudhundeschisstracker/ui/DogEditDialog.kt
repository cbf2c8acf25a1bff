package net.welvito.cloudhundeschisstracker.ui

import com.google.accompanist.permissions.isGranted
import androidx.core.content.FileProvider
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TextButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.Icons
import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.rememberPermissionState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.welvito.cloudhundeschisstracker.data.AppLanguage
import net.welvito.cloudhundeschisstracker.data.Dog
import net.welvito.cloudhundeschisstracker.data.DogGender
import net.welvito.cloudhundeschisstracker.viewmodel.MainViewModel

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun DogEditDialog(viewModel: MainViewModel, editDog: Dog?, onDismiss: () -> Unit) {
    val context  = LocalContext.current
    val s        = LocalAppStrings.current
    val lang     = LocalAppLanguage.current
    val name     = remember { mutableStateOf(editDog?.name ?: "") }
    // A stored gender string that matches no DogGender constant becomes UNKNOWN instead of
    // throwing.
    val gender   = remember { mutableStateOf(editDog?.gender?.let { runCatching { DogGender.valueOf(it) }.getOrNull() } ?: DogGender.UNKNOWN) }
    // An age of zero or less shows as an empty field rather than "0".
    val ageText  = remember { mutableStateOf(editDog?.age?.takeIf { it > 0 }?.toString() ?: "") }
    val race     = remember { mutableStateOf(editDog?.race ?: "") }
    val photoPath = remember { mutableStateOf(editDog?.photoPath ?: "") }

    val cameraPermission = rememberPermissionState(Manifest.permission.CAMERA)
    // A failed or cancelled capture falls back to the photo path held before the camera started
    val photoBeforeCamera = remember { mutableStateOf("") }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok -> if (!ok) photoPath.value = photoBeforeCamera.value }
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        // Any failure while creating or copying the file is swallowed, leaving photoPath
        // unchanged.
        runCatching {
            // Locale.US keeps the timestamp digits ASCII whatever the device locale is; names only
            // have second resolution, so two picks in the same second write to the same file.
            val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val file = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "DOG_$ts.jpg")
            context.contentResolver.openInputStream(uri)?.use { i -> file.outputStream().use { o -> i.copyTo(o) } }
            photoPath.value = file.absolutePath
        }
    }

    // Preview is scaled so that both sides fit within 600 px
    val photoImg = remember(photoPath.value) {
        // A missing or undecodable file yields no preview instead of an error.
        if (photoPath.value.isNotEmpty()) runCatching {
            val src = BitmapFactory.decodeFile(photoPath.value)
            if (src != null) {
                val max = 600
                // Both ratios are taken and the smaller wins, e.g. 1200x800 gives min(0.5, 0.75) =
                // 0.5, so 600x400; a 300x200 image gives min(2, 3) = 2 and is enlarged to 600x400.
                val scale = minOf(max.toFloat() / src.width, max.toFloat() / src.height)
                val scaled = Bitmap.createScaledBitmap(src, (src.width * scale).toInt(), (src.height * scale).toInt(), true)
                scaled.asImageBitmap()
            } else null
        }.getOrNull() else null
    }

    // The platform default width is turned off so the Scaffold can fill the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                DogEditTopBar(
                    editDog = editDog,
                    s = s,
                    onDismiss = onDismiss,
                    vm = viewModel,
                    name = name,
                    ageText = ageText,
                    gender = gender,
                    race = race,
                    photoPath = photoPath
                )
            },
        ) { p ->
            DogEditDialogContent(
                strings = s,
                photoBitmap = photoImg,
                cameraPermission = cameraPermission,
                context = context,
                cameraLauncher = cameraLauncher,
                photoPathState = photoPath,
                photoBeforeCameraState = photoBeforeCamera,
                galleryLauncher = galleryLauncher,
                nameState = name,
                genderState = gender,
                lang = lang,
                ageTextState = ageText,
                raceState = race,
                innerPadding = p
            )
        }
    }
}

/**
 * FlowRow needs the ExperimentalLayoutApi opt-in, PermissionState the ExperimentalPermissionsApi one.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalPermissionsApi::class)
@Composable
private fun DogEditDialogContent(
    innerPadding: PaddingValues,
    strings: AppStrings,
    photoBitmap: ImageBitmap?,
    cameraPermission: PermissionState,
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    photoPathState: MutableState<String>,
    photoBeforeCameraState: MutableState<String>,
    galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
    nameState: MutableState<String>,
    genderState: MutableState<DogGender>,
    lang: AppLanguage,
    ageTextState: MutableState<String>,
    raceState: MutableState<String>
) {
    // Reading through these delegates makes the content recompose when any of the states changes.
    var name by nameState
    var gender by genderState
    var ageText by ageTextState
    var race by raceState

    // The scroll modifier comes after both paddings, so the padding stays fixed and only the
    // content inside it scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .padding(horizontal = 16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // With the Column's 16dp spacing this gives 20dp above the photo.
        Spacer(Modifier.height(4.dp))
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            if (photoBitmap != null) {
                Image(
                    bitmap = photoBitmap,
                    contentDescription = strings.dogDialogTitleAdd,
                    modifier = Modifier
                        .size(120.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            } else {
                // The placeholder uses the same 120dp circle as the photo, so the layout does not
                // shift once a photo is set.
                Box(
                    modifier = Modifier
                        .size(120.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primaryContainer),
                    contentAlignment = Alignment.Center
                ) {
                    Text("🐕", style = MaterialTheme.typography.displaySmall)
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = takePhotoClick(cameraPermission, context, cameraLauncher, photoPathState, photoBeforeCameraState),
                modifier = Modifier.weight(1f)
            ) {
                TakePhotoLabel(strings)
            }
            OutlinedButton(
                onClick = pickPhotoClick(galleryLauncher),
                modifier = Modifier.weight(1f)
            ) {
                PickPhotoLabel(strings)
            }
        }
        OutlinedTextField(
            value = name,
            onValueChange = nameChangeHandler(nameState),
            modifier = Modifier.fillMaxWidth(),
            label = { NameLabel(strings) },
            singleLine = true
        )
        Text(strings.dogDialogGender, style = MaterialTheme.typography.labelLarge)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // One chip per DogGender entry, in declaration order; a new enum value gets a chip
            // without changes here. Only the chip equal to gender shows as selected.
            for (g in DogGender.entries) {
                FilterChip(
                    selected = gender == g,
                    onClick = genderClick(g, genderState),
                    label = { DogGenderLabel(g, lang) }
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Weights 1f and 2f split the width left after gaps: age gets one third, race two
            // thirds (for example 300dp gives 100dp and 200dp).
            OutlinedTextField(
                value = ageText,
                onValueChange = ageChangeHandler(ageTextState),
                modifier = Modifier.weight(1f),
                label = { AgeLabel(strings) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            // The Row's spacedBy(8.dp) adds a gap on each side of this zero-width spacer, so age
            // and race end up 16dp apart rather than 8dp.
            Spacer(Modifier.width(0.dp))
            OutlinedTextField(
                value = race,
                onValueChange = raceChangeHandler(raceState),
                modifier = Modifier.weight(2f),
                label = { RaceLabel(strings) },
                singleLine = true
            )
        }
        // Plus the 16dp spacing, this leaves 32dp below the last row when scrolled to the end.
        Spacer(Modifier.height(16.dp))
    }
}

/** Title add or edit, close, and save: the name is required and the age a number. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DogEditTopBar(
    editDog: Dog?,
    s: AppStrings,
    onDismiss: () -> Unit,
    vm: MainViewModel,
    name: MutableState<String>,
    ageText: MutableState<String>,
    gender: MutableState<DogGender>,
    race: MutableState<String>,
    photoPath: MutableState<String>
) {
    TopAppBar(
        title = { Text(if (editDog == null) s.dogDialogTitleAdd else s.dogDialogTitleEdit) },
        navigationIcon = {
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = s.commonClose) }
        },
        actions = {
            TextButton(
                enabled = name.value.isNotBlank() && (ageText.value.isBlank() || ageText.value.toIntOrNull() != null),
                onClick = {
                    val base = editDog ?: Dog(name = "")
                    vm.saveDog(
                        base.copy(
                            name = name.value.trim(),
                            gender = gender.value.name,
                            age = ageText.value.toIntOrNull() ?: 0,
                            race = race.value.trim(),
                            photoPath = photoPath.value
                        )
                    )
                    onDismiss()
                }
            ) { Text(s.commonSave) }
        }
    )
}

/** With the camera permission, takes a photo into a new file in the Pictures dir; else asks for it. */
@OptIn(ExperimentalPermissionsApi::class)
private fun takePhotoClick(
    cameraPermission: PermissionState,
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    photoPathState: MutableState<String>,
    photoBeforeCameraState: MutableState<String>
): () -> Unit = {
    if (cameraPermission.status.isGranted) {
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "DOG_$ts.jpg")
        photoBeforeCameraState.value = photoPathState.value
        photoPathState.value = file.absolutePath
        cameraLauncher.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
    } else {
        cameraPermission.launchPermissionRequest()
    }
}

private fun pickPhotoClick(galleryLauncher: ManagedActivityResultLauncher<String, Uri?>): () -> Unit =
    { galleryLauncher.launch("image/*") }

private fun nameChangeHandler(nameState: MutableState<String>): (String) -> Unit = { nameState.value = it }

private fun genderClick(g: DogGender, genderState: MutableState<DogGender>): () -> Unit = { genderState.value = g }

/** Keeps the age field to digits. */
private fun ageChangeHandler(ageTextState: MutableState<String>): (String) -> Unit =
    { text -> if (text.all { it.isDigit() }) ageTextState.value = text }

private fun raceChangeHandler(raceState: MutableState<String>): (String) -> Unit = { raceState.value = it }

@Composable
private fun TakePhotoLabel(strings: AppStrings) = Text(strings.dogDialogCamera)

@Composable
private fun PickPhotoLabel(strings: AppStrings) = Text(strings.dogDialogGallery)

@Composable
private fun NameLabel(strings: AppStrings) = Text(strings.dogDialogName)

@Composable
private fun DogGenderLabel(g: DogGender, lang: AppLanguage) = Text(g.label(lang))

@Composable
private fun AgeLabel(strings: AppStrings) = Text(strings.dogDialogAge)

@Composable
private fun RaceLabel(strings: AppStrings) = Text(strings.dogDialogBreed)
