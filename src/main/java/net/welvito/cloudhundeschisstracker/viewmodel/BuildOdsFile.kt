/*
 * Writes a spreadsheet export as a ZIP archive in the cache's exports folder and returns the
 * finished File. The archive gets a stored mimetype entry first, then the manifest, a bare styles
 * part and the content XML. The manifest and content text come from MainViewModel.
 */
package net.welvito.cloudhundeschisstracker.viewmodel

import android.app.Application
import net.welvito.cloudhundeschisstracker.data.Dog
import net.welvito.cloudhundeschisstracker.data.LogEntry
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Builds a valid ODS (ZIP) file in the cache "exports" directory and returns it.
 */
internal fun buildOdsFile(
    context: Application,
    model: MainViewModel,
    allEntries: List<LogEntry>,
    allDogs: Map<Long, Dog>,
    dateFormat: SimpleDateFormat,
): File {
    val dir = File(context.cacheDir, "exports").also { it.mkdirs() }
    // Locale.US keeps the digits ASCII on any device; two exports made within the same minute get
    // the same file name.
    val ts  = java.text.SimpleDateFormat("yyyy-MM-dd_HH_mm", java.util.Locale.US).format(Date())
    val file = File(dir, "hundeschisstracker_export_$ts.ods")
    // use closes the archive, which writes the ZIP directory, even if a write throws.
    java.util.zip.ZipOutputStream(file.outputStream().buffered()).use { zip ->
        // 1. mimetype — MUST be first, STORED (no compression)
        val mimeBytes = "application/vnd.oasis.opendocument.spreadsheet".toByteArray(Charsets.US_ASCII)
        // ZipOutputStream requires a STORED entry's size, compressed size and CRC-32 before
        // putNextEntry, or it throws.
        zip.putNextEntry(java.util.zip.ZipEntry("mimetype").also {
            it.method = java.util.zip.ZipEntry.STORED
            it.size = mimeBytes.size.toLong(); it.compressedSize = mimeBytes.size.toLong()
            it.crc = java.util.zip.CRC32().also { c -> c.update(mimeBytes) }.value
        })
        zip.write(mimeBytes); zip.closeEntry()
        // 2. META-INF/manifest.xml
        zip.putNextEntry(java.util.zip.ZipEntry("META-INF/manifest.xml"))
        zip.write(model.odsManifest().toByteArray(Charsets.UTF_8)); zip.closeEntry()
        // 3. styles.xml
        zip.putNextEntry(java.util.zip.ZipEntry("styles.xml"))
        // An empty document-styles root element.
        zip.write("""<?xml version="1.0" encoding="UTF-8"?><office:document-styles xmlns:office="urn:oasis:names:tc:opendocument:xmlns:office:1.0" office:version="1.3"/>""".toByteArray(Charsets.UTF_8))
        zip.closeEntry()
        // 4. content.xml
        zip.putNextEntry(java.util.zip.ZipEntry("content.xml"))
        zip.write(model.odsContent(allEntries, allDogs, dateFormat).toByteArray(Charsets.UTF_8))
        zip.closeEntry()
    }
    return file
}
