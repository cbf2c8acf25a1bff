/*
 * Decodes the photo file into a bitmap, or null if decoding fails, and publishes it to the shared
 * state; only that state write is moved to the main thread.
 */
package net.welvito.cloudhundeschisstracker.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FullscreenBitmapLoader(private val photoPath: String, private val fullBitmapState: MutableState<Bitmap?>) {
    suspend operator fun invoke() {
        val bmp: Bitmap? = BitmapFactory.decodeFile(photoPath)
        withContext(Dispatchers.Main) {
            fullBitmapState.value = bmp
        }
    }
}
