/*
 * Rewrites a photo file in place with a rotation and crop applied. Decoding, transforming and the
 * JPEG write run on the IO dispatcher inside runCatching, so any failure just yields false. The
 * saving flag is cleared either way, and onSaved then onDismiss run only on success.
 */
package net.welvito.cloudhundeschisstracker.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import java.io.File
import java.io.FileOutputStream

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FullscreenPhotoSaver(private val photoPath: String, private val rot: Int, private val cl: Float, private val ct: Float, private val cr: Float, private val cb: Float, private val isSavingState: MutableState<Boolean>, private val onSaved: () -> Unit, private val onDismiss: () -> Unit) {
    suspend operator fun invoke() {
        val saved = withContext(Dispatchers.IO) {
            // Any failure is caught here; the viewer then stays open, as nothing was saved.
            runCatching {
                // A null decode throws here, which runCatching turns into a failed save.
                val original = BitmapFactory.decodeFile(photoPath)!!
                var working = if (rot != 0) {
                    val m = Matrix()
                    m.postRotate(rot.toFloat())
                    // The original is recycled right after, since only the rotated copy is used
                    // from here on.
                    val rotated = Bitmap.createBitmap(original, 0, 0, original.width, original.height,
                        m, true)
                    original.recycle()
                    rotated!!
                } else original
                // Only crop when the selection differs from the full image
                if (cl > 0.001f || ct > 0.001f || cr < 0.999f || cb < 0.999f) {
                    val x = (working.width * cl).toInt().coerceIn(0, working.width - 1)
                    val y = (working.height * ct).toInt().coerceIn(0, working.height - 1)
                    // Example: with width 1000, cl 0.2 and cr 0.9, x is 200 and w is 700. The
                    // width is capped at 800 so the region stays inside the bitmap, and it is
                    // never below 1 pixel.
                    val w = ((cr - cl) * working.width).toInt().coerceAtLeast(1).coerceAtMost(working.width - x)
                    val h = ((cb - ct) * working.height).toInt().coerceAtLeast(1).coerceAtMost(working.height - y)
                    val cropped = Bitmap.createBitmap(working, x, y, w, h)
                    working.recycle()
                    working = cropped!!
                }
                // Overwrites the source file at 95 percent JPEG quality.
                FileOutputStream(File(photoPath)).use { out ->
                    working.compress(Bitmap.CompressFormat.JPEG, 95, out)
                }
                working.recycle()
            }.isSuccess
        }
        // These run on the caller's context.
        isSavingState.value = false
        if (saved) { onSaved(); onDismiss() }
    }
}
