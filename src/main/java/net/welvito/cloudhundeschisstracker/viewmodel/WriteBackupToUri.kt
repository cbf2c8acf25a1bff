package net.welvito.cloudhundeschisstracker.viewmodel

import android.app.Application
import android.net.Uri

/**
 * Opens the selected destination and streams a backup ZIP while publishing
 * progress to the backup-progress state.
 *
 * [context] opens [uri]. [model] writes the archive and stores backup-progress values.
 */
internal suspend fun writeBackupToUri(
    context: Application,
    uri: Uri,
    model: MainViewModel,
) {
    // A null stream means nothing is written and no progress is published; use closes the stream
    // even if writing throws.
    context.contentResolver.openOutputStream(uri)?.use { os ->
        model.writeBackupZip(os) { progress: Float ->
            model._backupProgress.value = progress
        }
    }
}
