package net.welvito.cloudhundeschisstracker.viewmodel

import android.app.Application
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies the export at [srcUri] to [destUri], then runs the
 * completion callback on the main dispatcher.
 */
internal suspend fun saveExportToUri(
    context: Application,
    srcUri: Uri,
    destUri: Uri,
    onComplete: () -> Unit,
) {
    withContext(Dispatchers.IO) {
        // If either stream opens as null, the copy is silently skipped.
        context.contentResolver.openInputStream(srcUri)?.use { input ->
            context.contentResolver.openOutputStream(destUri)?.use { output ->
                input.copyTo(output)
            }
        }
    }
    // Runs even after a skipped copy, but an exception thrown during the copy skips it.
    withContext(Dispatchers.Main) { onComplete() }
}
