package net.welvito.cloudhundeschisstracker.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Copies the picked image into the app's pictures directory as a JPEG and stores its path.
private suspend fun importPhoto(context: Context, uri: Uri, photoPath: MutableState<String>) =
    withContext(Dispatchers.IO) {
        // Any failure is swallowed here, so photoPath keeps its previous value.
        runCatching {
            // The name has one-second resolution, so two imports within the same second write to
            // the same file.
            val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val dest = File(
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "PHOTO_$ts.jpg"
            )
            // An unopenable stream or undecodable image returns without writing a file.
            val bitmap = context.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream)
            } ?: return@runCatching
            FileOutputStream(dest).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            bitmap.recycle()
            withContext(Dispatchers.Main) { photoPath.value = dest.absolutePath }
        }
    }

@androidx.compose.runtime.Composable
fun LogEntryDialog(
    viewModel: net.welvito.cloudhundeschisstracker.viewmodel.MainViewModel,
    editingEntry: net.welvito.cloudhundeschisstracker.data.LogEntry?,
    onDismiss: () -> Unit,
) {
    TODO()
}
