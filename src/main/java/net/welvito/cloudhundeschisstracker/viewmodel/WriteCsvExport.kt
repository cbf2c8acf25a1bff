/*
 * Saves CSV text as a UTF-8 file in the cache exports directory and returns that file.
 */
package net.welvito.cloudhundeschisstracker.viewmodel

import android.app.Application

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun writeCsvExport(context: Application, csv: String): File {
    val dir = File(context.cacheDir, "exports").apply { mkdirs() }
    // The name is only precise to the minute, so a second export in the same minute replaces the
    // first file.
    val file = File(
        dir,
        "hundeschisstracker_export_${
            SimpleDateFormat("yyyy-MM-dd_HH_mm", Locale.US).format(Date())
        }.csv"
    )
    file.writeText(csv, Charsets.UTF_8)
    return file
}
