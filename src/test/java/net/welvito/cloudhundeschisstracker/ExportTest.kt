/*
 * Tests the export formats. Before each test a dog and three entries are saved: poop with a quoted
 * comment and an extra consistency value GONE, pee with a photo, and meds with angle brackets.
 * Each export is run from the bottom bar's menu and read back from cache/exports through the
 * shared uri. CSV is checked for columns and quoting and for copying to a document uri; ODS and
 * ODT are checked as OpenDocument zip packages. PDF tests count pages and, with
 * PageKeepingPdfDocument in place of PdfDocument, find where a tall photo was drawn. Another test
 * checks that auto-save opens the document picker instead of the share dialog.
 */
package net.welvito.cloudhundeschisstracker

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import javax.imageio.ImageIO
import net.welvito.cloudhundeschisstracker.data.Dog
import net.welvito.cloudhundeschisstracker.data.LogEntry
import net.welvito.cloudhundeschisstracker.viewmodel.MainViewModel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = resetDatabase()

    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    @Before
    fun addEntries() {
        val photo = File(rule.activity.filesDir, "dog.jpg")
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        vm.saveDog(Dog(name = "Rex"))
        rule.waitUntil(5000) { vm.dogs.value.isNotEmpty() }
        val dogId = vm.dogs.value.single().id
        vm.saveEntry(LogEntry(timestamp = 1_700_000_000_000, latitude = 52.5, longitude = 13.4, dogId = dogId,
            consistency = "FEST,WEICH,GONE", poopColor = "BRAUN", comment = "Hallo, \"Welt\""))
        vm.saveEntry(LogEntry(timestamp = 1_700_000_100_000, latitude = 52.5, longitude = 13.4, eventType = "PEE",
            consistency = "TRUEB", peeColor = "GELB", photoPath = photo.path))
        vm.saveEntry(LogEntry(timestamp = 1_700_000_200_000, latitude = 1.0, longitude = 2.0, eventType = "MEDS",
            medType = "Aspirin", medAmount = "1 <Tablette>"))
        // Waits until the view model's filtered list holds all three, so every export includes
        // them.
        rule.waitUntil(5000) { vm.filteredEntries.value.size == 3 }
    }

    /**
     * Runs an export from the bottom bar's menu and shares it; gives the shared file, found in
     * cache/exports by the stream's name: a content uri can't be read here, as Robolectric's
     * ParcelFileDescriptor.close needs java.io opened to it (--add-opens) on Java 17.
     */
    private fun export(format: String, title: String): File {
        // The bar button described as CSV export opens a menu of every format.
        rule.onNodeWithContentDescription("Als CSV exportieren").performClick()
        rule.onNodeWithText(format).performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Teilen").performClick()
        // The share button starts a chooser; its inner send intent carries the file's content uri
        // as EXTRA_STREAM.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The uri must come from the app's file provider under exports, with the file's name as
        // last segment, which gives the cache file's path.
        assertEquals("content://net.welvito.cloudhundeschisstracker.fileprovider/exports/${uri.lastPathSegment}", uri.toString())
        return File(rule.activity.cacheDir, "exports/${uri.lastPathSegment}")
    }

    /**
     * Formats a time offset milliseconds after the first entry in the default zone, e.g. 100_000
     * gives the pee entry's time, 100 s later.
     */
    private fun date(offset: Long) = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(Date(1_700_000_000_000 + offset))

    /**
     * Reads every zip part in order; generateSequence ends at the first null nextEntry, and
     * readBytes reads only the current part.
     */
    private fun zipParts(bytes: ByteArray): List<Pair<ZipEntry, ByteArray>> = ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
        generateSequence { zip.nextEntry }.map { it to zip.readBytes() }.toList()
    }

    /** mimetype first and stored, the manifest naming the media type and parts; gives the parts by name. */
    private fun checkOdf(bytes: ByteArray, mediaType: String): Map<String, String> {
        val parts = zipParts(bytes)
        assertEquals("mimetype", parts.first().first.name)
        // The mimetype part must be uncompressed, and its content must be the media type itself.
        assertEquals(ZipEntry.STORED, parts.first().first.method)
        assertEquals(mediaType, String(parts.first().second))
        val byName = parts.associate { it.first.name to String(it.second) }
        val manifest = byName.getValue("META-INF/manifest.xml")
        // The manifest's root entry must name version 1.3 and the package's media type.
        assertTrue(manifest.contains("manifest:full-path=\"/\" manifest:version=\"1.3\" manifest:media-type=\"$mediaType\""))
        assertTrue(manifest.contains("\"content.xml\"") && manifest.contains("\"styles.xml\""))
        assertTrue(byName.containsKey("styles.xml"))
        return byName
    }

    @Test
    fun csvExportHasLabelledColumnsAndQuotedFields_andSavesToAUri() {
        val file = export("CSV Tabelle", "CSV")
        val bytes = file.readBytes()
        // Lines are compared sorted, so the order the rows come in does not matter. The value GONE
        // is left out; "Mittel" fills the size column though no size was set; a field with a
        // comma, quote or coordinate pair is quoted with inner quotes doubled; and the two "Menge"
        // columns are for medication and food.
        assertEquals(
            listOf(
                "Hund,Datum,Typ,Konsistenz,Größe,Farbe,Trübung,Adresse,Position,Kommentar,Medikament,Menge,Futtersorte,Menge",
                "Rex,${date(0)},Kot,\"Fest, Weich\",Mittel,Braun,,,\"52.50000, 13.40000\",\"Hallo, \"\"Welt\"\"\",,,,",
                ",${date(100_000)},Urin,,,Gelb,Trüb,,\"52.50000, 13.40000\",,,,,",
                ",${date(200_000)},Medikamente,,,,,,\"1.00000, 2.00000\",,Aspirin,1 <Tablette>,,",
            ).sorted(),
            String(bytes).removeSuffix("\n").split("\n").sorted(),
        )

        // The document picker's uri; its stream stands in for the provider behind it.
        val dest = Uri.parse("content://documents/saved.csv")
        // registerOutputStream makes the content resolver hand this stream out for dest, so the
        // bytes the export writes there can be read back.
        val saved = ByteArrayOutputStream()
        shadowOf(rule.activity.contentResolver).registerOutputStream(dest, saved)
        var done = false
        // Copies the shared file to dest and calls the lambda when done.
        vm.saveExportToUri(Uri.fromFile(file), dest) { done = true }
        // onComplete is posted to the main looper, which only runs it when idled.
        rule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); done }
        // The saved copy must equal the shared file byte for byte.
        assertArrayEquals(bytes, saved.toByteArray())
    }

    @Test
    fun autoSaveSendsAFinishedExportStraightToTheFilePicker() {
        // With auto-save on, a finished export must go straight to a create-document intent whose
        // title ends in .csv, and the share dialog must never show.
        vm.setAutoSaveExport(true)
        rule.onNodeWithContentDescription("Als CSV exportieren").performClick()
        rule.onNodeWithText("CSV Tabelle").performClick()
        // peek leaves the intent in place for the read on the next line.
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE)!!.endsWith(".csv"))
        assertTrue(rule.onAllNodesWithText("Teilen").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun odsExportIsASpreadsheetPackageWithTheEntries() {
        val parts = checkOdf(export("ODS Tabelle", "ODS").readBytes(), "application/vnd.oasis.opendocument.spreadsheet")
        val content = parts.getValue("content.xml")
        assertTrue(content.contains("<office:spreadsheet><table:table"))
        // Four rows: the header and the three entries.
        assertEquals(4, Regex("<table:table-row>").findAll(content).count())
        // Quotes stay literal in element text, while < and > must be escaped.
        assertTrue(content.contains("<text:p>Hallo, \"Welt\"</text:p>"))
        assertTrue(content.contains("<text:p>1 &lt;Tablette&gt;</text:p>"))
    }

    @Test
    fun pdfExportHoldsItsPages() {
        // ISO-8859-1 maps each byte to one char, so binary parts of the PDF survive as text that
        // regexes can search.
        val pdf = String(export("PDF mit Fotos", "PDF").readBytes(), Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF"))
        // Exactly one page object 595 × 842 pt (A4), so all three entries fit on one page.
        assertEquals(1, Regex("/Type /Page /Parent 2 0 R /MediaBox \\[0 0 595 842]").findAll(pdf).count())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [PageKeepingPdfDocument::class])
    fun pdfExportFitsATallPhotoOnItsPage() {
        val tall = File(rule.activity.filesDir, "tall.jpg")
        // A solid red image taller than wide, saved as a fourth entry with a photo.
        val red = BufferedImage(90, 160, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 90) for (y in 0 until 160) setRGB(x, y, 0xFF0000) }
        ImageIO.write(red, "jpg", tall)
        vm.saveEntry(LogEntry(timestamp = 1_700_000_300_000, latitude = 0.0, longitude = 0.0, photoPath = tall.path))
        rule.waitUntil(5000) { vm.filteredEntries.value.size == 4 }
        export("PDF mit Fotos", "PDF")
        // A column through the photo, whose left edge is at the 40 pt margin.
        fun redRows(page: Bitmap) = (0 until page.height).filter { Color.red(page.getPixel(100, it)) > 200 && Color.green(page.getPixel(100, it)) < 80 }
        // Rows of red pixels in column x = 100 on each page; exactly one page may contain any,
        // else single throws.
        val rows = PageKeepingPdfDocument.pages.map(::redRows).single { it.isNotEmpty() }
        // The red band must stay inside a 40 pt margin at top and bottom, since each bitmap has
        // the page's size in points.
        assertTrue(rows.first() >= 40 && rows.last() < 842 - 40)
    }

    @Test
    fun odtExportEmbedsThePhoto() {
        // The photo is the pee entry's 40 × 30 px image, so at 12 cm wide its height must be 12 ×
        // 30 / 40 = 9 cm.
        val bytes = export("ODT mit Fotos", "ODT").readBytes()
        val parts = checkOdf(bytes, "application/vnd.oasis.opendocument.text")
        val content = parts.getValue("content.xml")
        // The content refers to the image by a Pictures/photo_<n>.jpg path, which must also appear
        // in the manifest as a JPEG and as a non-empty zip part.
        val picture = Regex("xlink:href=\"(Pictures/photo_\\d+\\.jpg)\"").find(content)!!.groupValues[1]
        assertTrue(parts.getValue("META-INF/manifest.xml").contains("\"$picture\" manifest:media-type=\"image/jpeg\""))
        assertTrue(zipParts(bytes).single { it.first.name == picture }.second.isNotEmpty())
        // 40 × 30 px laid out 12 cm wide.
        assertTrue(content.contains("svg:width=\"12.00cm\" svg:height=\"9.00cm\""))
        // The ODT writes a labelled line per field, with quotes kept literal.
        assertTrue(content.contains("<text:p>Hund: Rex</text:p>") && content.contains("<text:p>Kommentar: Hallo, \"Welt\"</text:p>"))
        assertTrue(content.contains("<text:p>Trübung: Trüb</text:p>"))
    }
}

/** Keeps each page of the PDF export as a bitmap, so a test can see where the export drew. */
@Implements(PdfDocument::class)
class PageKeepingPdfDocument {
    /**
     * Builds a real Page through its private (Canvas, PageInfo) constructor, drawing on an ARGB
     * bitmap of the page's size that is added to pages.
     */
    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page =
        PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888).also { pages += it }), info)

    /**
     * Empty, so the page ends without being handed to PdfDocument.
     */
    @Implementation
    fun finishPage(page: PdfDocument.Page) {}

    /**
     * Empty, so the exported file gets no PDF bytes; the photo test therefore reads only the kept
     * pages.
     */
    @Implementation
    fun writeTo(out: OutputStream) {}

    companion object {
        /**
         * Shared by every instance through the companion; one bitmap per started page, in the
         * order they started.
         */
        val pages = mutableListOf<Bitmap>()
    }
}
