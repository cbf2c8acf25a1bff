package net.welvito.cloudhundeschisstracker.ui

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberPermissionState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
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
    // A failed or cancelled capture falls back to the dog's stored photo path
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok -> if (!ok) photoPath.value = editDog?.photoPath ?: "" }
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
            DogEditContent(
                s = s,
                photoImg = photoImg,
                cameraPermission = cameraPermission,
                context = context,
                cameraLauncher = cameraLauncher,
                photoPath = photoPath,
                galleryLauncher = galleryLauncher,
                name = name,
                gender = gender,
                lang = lang,
                ageText = ageText,
                race = race,
                padding = p
            )
        }
    }
}
