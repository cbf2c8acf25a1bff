/*
 * Creates a timestamped backup ZIP in the app cache and returns the file once writeBackupZip
 * completes.
 */
package net.welvito.cloudhundeschisstracker.viewmodel

import android.app.Application

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes the backup ZIP into the cache `exports` directory,
 * reporting progress through `_backupProgress`.
 */
internal suspend fun MainViewModel.exportBackupZip(context: Application): File {
    val dir = File(context.cacheDir, "exports").apply { mkdirs() }
    // Locale.US keeps the digits ASCII on any device, and two exports within one second get the
    // same name, so the later one overwrites.
    val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    val file = File(dir, "hundeschiss_backup_${ts}.zip")
    // Every progress value that writeBackupZip reports is published to _backupProgress as it
    // arrives.
    writeBackupZip(FileOutputStream(file)) { progress ->
        _backupProgress.value = progress
    }
    return file
}
