// A plain stand-in for Android's native PDF renderer, which Robolectric lacks (every page of the
// real PdfDocument fails with "document is closed!"). robolectric.properties turns it on for every
// run of the app under Robolectric: each page draws on a bitmap canvas, and writeTo writes a bare
// PDF with one page per finished page.
package pdfstub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    private val pages = mutableListOf<PdfDocument.PageInfo>()

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page =
        PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)), info)

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        pages += page.info
    }

    @Implementation
    fun writeTo(out: OutputStream) = out.write(buildString {
        append("%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n")
        append("2 0 obj <</Type /Pages /Kids [${pages.indices.joinToString(" ") { "${it + 3} 0 R" }}] /Count ${pages.size}>> endobj\n")
        pages.forEachIndexed { i, p -> append("${i + 3} 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 ${p.pageWidth} ${p.pageHeight}]>> endobj\n") }
        append("trailer <</Root 1 0 R>>\n%%EOF\n")
    }.toByteArray())
}
