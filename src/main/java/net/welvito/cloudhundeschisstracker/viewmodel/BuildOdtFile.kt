package net.welvito.cloudhundeschisstracker.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.welvito.cloudhundeschisstracker.data.Dog
import net.welvito.cloudhundeschisstracker.data.LogEntry

/**
 * Builds an ODT (ZIP) text document in the cache "exports" directory: a heading, then per entry
 * its details as labelled paragraphs and its photo, embedded under Pictures/.
 * Progress is reported via _exportProgress (0.0 – 1.0).
 */
internal fun buildOdtFile(
    context: Application,
    model: MainViewModel,
    allEntries: List<LogEntry>,
    allDogs: Map<Long, Dog>,
    dateFormat: SimpleDateFormat,
): File {
    val dir = File(context.cacheDir, "exports").also { it.mkdirs() }
    val ts = SimpleDateFormat("yyyy-MM-dd_HH_mm", Locale.US).format(Date())
    val file = File(dir, "hundeschisstracker_export_$ts.odt")
    val table = model.exportTable(allEntries, allDogs, dateFormat)
    val header = table.first()
    val photos = mutableListOf<PhotoInfo>()
    val content = StringBuilder(
        """<?xml version="1.0" encoding="UTF-8"?><office:document-content xmlns:office="urn:oasis:names:tc:opendocument:xmlns:office:1.0" xmlns:text="urn:oasis:names:tc:opendocument:xmlns:text:1.0" xmlns:draw="urn:oasis:names:tc:opendocument:xmlns:drawing:1.0" xmlns:svg="urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0" xmlns:xlink="http://www.w3.org/1999/xlink" office:version="1.3"><office:body><office:text>"""
    )
    val exportDate = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(Date())
    content.append("""<text:h text:outline-level="1">${model.odfText("Hundeschiss Tracker – Export $exportDate")}</text:h>""")
    allEntries.forEachIndexed { idx, entry ->
        model._exportProgress.value = idx.toFloat() / allEntries.size
        val row = table[idx + 1]
        // Type and date head the block; the other non-empty cells follow under their column names.
        content.append("""<text:h text:outline-level="2">${model.odfText("${row[2]}  ·  ${row[1]}")}</text:h>""")
        row.forEachIndexed { col, cell ->
            if (col != 1 && col != 2 && cell.isNotBlank()) content.append("<text:p>${model.odfText("${header[col]}: $cell")}</text:p>")
        }
        odtPhoto(entry)?.let { photo ->
            photos += photo
            content.append(
                """<text:p><draw:frame draw:name="${photo.fileName}" text:anchor-type="as-char" svg:width="${"%.2f".format(Locale.US, photo.widthCm)}cm" svg:height="${"%.2f".format(Locale.US, photo.heightCm)}cm">""" +
                    """<draw:image xlink:href="Pictures/${photo.fileName}" xlink:type="simple" xlink:show="embed" xlink:actuate="onLoad"/></draw:frame></text:p>"""
            )
        }
    }
    content.append("</office:text></office:body></office:document-content>")

    ZipOutputStream(file.outputStream().buffered()).use { zip ->
        fun put(name: String, bytes: ByteArray) {
            zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry()
        }
        // mimetype must be first and STORED, with size and CRC set before putNextEntry.
        val mimeBytes = "application/vnd.oasis.opendocument.text".toByteArray(Charsets.US_ASCII)
        zip.putNextEntry(ZipEntry("mimetype").also {
            it.method = ZipEntry.STORED
            it.size = mimeBytes.size.toLong(); it.compressedSize = mimeBytes.size.toLong()
            it.crc = CRC32().also { c -> c.update(mimeBytes) }.value
        })
        zip.write(mimeBytes); zip.closeEntry()
        put("META-INF/manifest.xml", model.odfManifest("application/vnd.oasis.opendocument.text", photos.map { "Pictures/${it.fileName}" }).toByteArray())
        put("styles.xml", """<?xml version="1.0" encoding="UTF-8"?><office:document-styles xmlns:office="urn:oasis:names:tc:opendocument:xmlns:office:1.0" office:version="1.3"/>""".toByteArray())
        put("content.xml", content.toString().toByteArray())
        photos.forEach { put("Pictures/${it.fileName}", it.jpegBytes) }
    }
    return file
}

/**
 * The entry's photo, if its file exists and decodes, as JPEG bytes at most about 1600 px wide,
 * laid out 12 cm wide with its aspect ratio kept.
 */
private fun odtPhoto(entry: LogEntry): PhotoInfo? {
    if (entry.photoPath.isEmpty() || !File(entry.photoPath).exists()) return null
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(entry.photoPath, bounds)
    // Power-of-two subsampling while decoding keeps large camera photos from filling the memory.
    var sample = 1
    while (bounds.outWidth / (sample * 2) >= 800) sample *= 2
    val bitmap = BitmapFactory.decodeFile(entry.photoPath, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: return null
    val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    val widthCm = 12.0
    val heightCm = widthCm * bitmap.height / bitmap.width
    bitmap.recycle()
    return PhotoInfo(entry.id, "photo_${entry.id}.jpg", jpeg, widthCm, heightCm)
}
