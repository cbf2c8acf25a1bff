/*
 * Lays out log entries as a multi-page A4 PDF and saves it in the app's cache directory. All
 * drawing shares one vertical cursor, y, on the current page's canvas. ensureSpace checks whether
 * the next block still fits above the bottom margin; if not, newPage finishes the page and resets
 * page, canvas and y. Each entry is drawn as a stack of wrapped text blocks, then an optional
 * recompressed photo, then a separator line. After the loop the last page is finished, and the
 * document is written to a timestamped file and closed.
 */
package net.welvito.cloudhundeschisstracker.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import net.welvito.cloudhundeschisstracker.data.Dog
import net.welvito.cloudhundeschisstracker.data.EventType
import net.welvito.cloudhundeschisstracker.data.LogEntry
import net.welvito.cloudhundeschisstracker.data.PeeClarity
import net.welvito.cloudhundeschisstracker.data.PeeColor
import net.welvito.cloudhundeschisstracker.data.PoopColor
import net.welvito.cloudhundeschisstracker.data.PoopConsistency
import net.welvito.cloudhundeschisstracker.data.PoopSize

/**
 * Generates a PDF file in [context]'s cache directory containing all [allEntries].
 * Progress is reported via _exportProgress (0.0 – 1.0).
 */
internal fun buildPdfFile(
    model:      MainViewModel,
    allEntries: List<LogEntry>,
    total:      Int,
    allDogs:    Map<Long, Dog>,
    dateFmt:    SimpleDateFormat,
    context:    Application
): File {
    val pageW  = 595   // A4 @ 72 dpi
    val pageH  = 842
    val marginX = 40f
    val marginY = 40f
    // 595 - 2 * 40 = 515 points. Every text layout wraps to this width, and photos start at this
    // width.
    val contentW = (pageW - 2 * marginX).toInt()

    val pdf = PdfDocument()
    var pageNum = 1

    // TextPaint instances used by StaticLayout.
    val tpTitle = TextPaint().apply {
        textSize = 12f; typeface = Typeface.DEFAULT_BOLD; isAntiAlias = true
    }
    val tpBody = TextPaint().apply {
        textSize = 10f; typeface = Typeface.DEFAULT; isAntiAlias = true
    }
    val tpSmall = TextPaint().apply {
        textSize = 9f; typeface = Typeface.DEFAULT; isAntiAlias = true
        color = Color.DKGRAY
    }
    val tpLine  = Paint().apply {
        color = Color.LTGRAY; strokeWidth = 0.5f
    }

    // page, canvas and y are replaced by newPage. Each block therefore calls ensureSpace before it
    // uses canvas, so it always draws on the current page.
    var page   = pdf.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, pageNum).create())
    var canvas = page.canvas
    var y      = marginY

    fun newPage() {
        pdf.finishPage(page)
        // pageNum is incremented before use, so pages are numbered 1, 2, 3 in order.
        page   = pdf.startPage(PdfDocument.PageInfo.Builder(pageW, pageH, ++pageNum).create())
        canvas = page.canvas
        y = marginY
    }

    // The lower limit is 842 - 40 = 802. For example, with y = 780 and a 30-point block, 810 >
    // 802, so the block moves to a fresh page starting at y = 40.
    fun ensureSpace(needed: Float) { if (y + needed > pageH - marginY) newPage() }

    /** Builds a StaticLayout for [text] wrapped to the content width. */
    fun makeLayout(text: String, paint: TextPaint, maxLines: Int = Int.MAX_VALUE): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, contentW)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, 1.1f)
            .setIncludePad(false)
            .setMaxLines(maxLines)
            .build()

    // Header
    val exportDateStr = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(Date())
    val header = makeLayout("Hundeschiss Tracker – Export $exportDateStr", tpTitle)
    // StaticLayout draws from the canvas origin. The translate moves it to the margin and the
    // cursor, and save/restore undoes that shift before the next drawing call.
    canvas.save(); canvas.translate(marginX, y); header.draw(canvas); canvas.restore()
    y += header.height + 4f
    canvas.drawLine(marginX, y, pageW - marginX, y, tpLine)
    y += 10f

    // Splits a comma list such as "A, B", trims each part and maps it through fn. Parts for which
    // fn returns null are dropped, and the rest are joined with ", ".
    fun parseLabels(raw: String, fn: (String) -> String?) =
        raw.split(",").mapNotNull { fn(it.trim()) }.joinToString(", ")

    allEntries.forEachIndexed { idx, entry ->
        model._exportProgress.value = if (total > 0) idx.toFloat() / total else 1f
        val dog       = allDogs[entry.dogId]
        // An event name that matches no EventType constant makes valueOf throw, and the entry is
        // then rendered as POOP.
        val eventType = runCatching { EventType.valueOf(entry.eventType) }.getOrDefault(EventType.POOP)

        val photoPath = entry.photoPath
        // A photo is used only if the path is non-empty and the file exists on disk.
        val hasPhoto  = photoPath.isNotEmpty() && File(photoPath).exists()

        val entryDate = dateFmt.format(Date(entry.timestamp))

        // Keeps an entry's header lines from starting right at the page bottom. Each later block
        // checks its own space.
        ensureSpace(60f)

        // Event header
        val hdrLayout = makeLayout("${eventType.label}  ·  $entryDate", tpTitle)
        canvas.save(); canvas.translate(marginX, y); hdrLayout.draw(canvas); canvas.restore()
        y += hdrLayout.height + 1f

        // Dog name
        if (dog != null) {
            val dogLayout = makeLayout(dog.name, tpSmall)
            ensureSpace(dogLayout.height + 1f)
            canvas.save(); canvas.translate(marginX, y); dogLayout.draw(canvas); canvas.restore()
            y += dogLayout.height + 1f
        }

        // Details line
        val consistencyStr = when (eventType) {
            EventType.POOP -> parseLabels(entry.consistency) { v ->
                runCatching { PoopConsistency.valueOf(v).label }.getOrNull()
            }
            EventType.PEE  -> listOfNotNull(
                parseLabels(entry.consistency) { v ->
                    runCatching { PeeClarity.valueOf(v).label }.getOrNull()
                }.takeIf { it.isNotEmpty() },
                parseLabels(entry.peeColor) { v ->
                    runCatching { PeeColor.valueOf(v).label }.getOrNull()
                }.takeIf { it.isNotEmpty() }
            ).joinToString(" / ")
            EventType.MEDS -> listOfNotNull(
                entry.medType.takeIf { it.isNotBlank() },
                entry.medAmount.takeIf { it.isNotBlank() }
            ).joinToString("  ·  ")
            EventType.FOOD -> listOfNotNull(
                entry.foodType.takeIf { it.isNotBlank() },
                entry.foodAmount.takeIf { it.isNotBlank() }
            ).joinToString("  ·  ")
            else -> ""
        }
        val sizeStr   = if (eventType == EventType.POOP)
            parseLabels(entry.poopSize) { v ->
                runCatching { PoopSize.valueOf(v).label }.getOrNull()
            } else ""
        val colorStr  = when (eventType) {
            EventType.POOP -> parseLabels(entry.poopColor) { v ->
                runCatching { PoopColor.valueOf(v).label }.getOrNull()
            }
            // A pee entry's colour already stands in its consistency part.
            else -> ""
        }
        // Only the non-blank parts are joined. An entry with none of them gets no details line.
        val detail = listOfNotNull(
            consistencyStr.takeIf { it.isNotBlank() },
            sizeStr.takeIf { it.isNotBlank() },
            colorStr.takeIf { it.isNotBlank() }
        ).joinToString("  ·  ")
        if (detail.isNotBlank()) {
            // maxLines caps the details at two lines; anything longer is cut off.
            val detailLayout = makeLayout(detail, tpBody, maxLines = 2)
            ensureSpace(detailLayout.height + 1f)
            canvas.save(); canvas.translate(marginX, y); detailLayout.draw(canvas); canvas.restore()
            y += detailLayout.height + 1f
        }

        // Address
        if (entry.address.isNotBlank()) {
            val addrLayout = makeLayout(entry.address, tpSmall, maxLines = 2)
            ensureSpace(addrLayout.height + 1f)
            canvas.save(); canvas.translate(marginX, y); addrLayout.draw(canvas); canvas.restore()
            y += addrLayout.height + 1f
        }

        // Comment
        if (entry.comment.isNotBlank()) {
            val commentLayout = makeLayout(entry.comment, tpBody, maxLines = 3)
            ensureSpace(commentLayout.height + 1f)
            canvas.save(); canvas.translate(marginX, y); commentLayout.draw(canvas); canvas.restore()
            y += commentLayout.height + 1f
        }

        // Photo
        if (hasPhoto) {
            val raw = BitmapFactory.decodeFile(photoPath)
            if (raw != null) {
                // Downscale to at most 2000 px wide, then step JPEG quality down until ≤ 2 MB.
                val maxPx = 2000
                // Example: a 4000 × 3000 photo gives ratio 0.5 and becomes 2000 × 1500. The larger
                // original is recycled once the scaled copy exists.
                val scaled = if (raw.width > maxPx) {
                    val ratio = maxPx.toFloat() / raw.width
                    val newH  = (raw.height * ratio).toInt()
                    Bitmap.createScaledBitmap(raw, maxPx, newH, true).also { raw.recycle() }
                } else raw

                val maxBytes = 2 * 1024 * 1024L   // 2 MB target
                var quality  = 95
                val bos = ByteArrayOutputStream()
                // Quality steps 95, 90, … and the loop stops once the output is at most 2 MB. If
                // the size still exceeds 2 MB, the last attempt is made at quality 10, because
                // after it quality becomes 5 and fails the ≥ 10 check.
                do {
                    bos.reset()
                    scaled.compress(Bitmap.CompressFormat.JPEG, quality, bos)
                    quality -= 5
                } while (bos.size() > maxBytes && quality >= 10)
                // The JPEG bytes are already in bos, so the source bitmap can be released before
                // decoding.
                scaled.recycle()

                // The photo is decoded again from the compressed bytes, so the page shows the
                // recompressed image.
                val finalBitmap = BitmapFactory.decodeByteArray(
                    bos.toByteArray(), 0, bos.size()
                )
                if (finalBitmap != null) {
                    var drawW = contentW.toFloat()
                    // Keeps the aspect ratio. Example: 2000 × 1500 gives drawW 515 and drawH
                    // 386.25.
                    var drawH = finalBitmap.height * (drawW / finalBitmap.width)
                    // A taller image is narrowed to fit one page between the margins and the gaps.
                    val maxH = pageH - 2 * marginY - 6f
                    if (drawH > maxH) { drawW *= maxH / drawH; drawH = maxH }
                    // The 6 points reserve the 3-point gaps above and below the image.
                    ensureSpace(drawH + 6f)
                    y += 3f
                    canvas.drawBitmap(
                        finalBitmap, null,
                        RectF(marginX, y, marginX + drawW, y + drawH),
                        null
                    )
                    y += drawH + 3f
                    finalBitmap.recycle()
                }
            }
        }

        // Separator
        y += 5f
        canvas.drawLine(marginX, y, pageW - marginX, y, tpLine)
        y += 8f
    }

    // The last page is still open after the loop and must be finished before writeTo.
    pdf.finishPage(page)

    // Write to cache
    val exportsDir = File(context.cacheDir, "exports").also { it.mkdirs() }
    // The timestamp has minute precision, and its colon is replaced by an underscore. Two exports
    // within the same minute get the same file name.
    val timestamp  = SimpleDateFormat("yyyy-MM-dd_HH:mm", Locale.US).format(Date())
        .replace(":", "_")
    val pdfFile    = File(exportsDir, "hundeschisstracker_export_$timestamp.pdf")
    // use closes the file stream after writing. The PdfDocument is closed afterwards, and only the
    // File is returned.
    pdfFile.outputStream().use { pdf.writeTo(it) }
    pdf.close()
    return pdfFile
}
