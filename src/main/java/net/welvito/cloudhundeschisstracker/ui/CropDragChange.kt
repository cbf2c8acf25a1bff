/*
 * Moves the crop rectangle's edges while a drag is in progress, using the handle that
 * CropHandleHitTest stored in dragHandle when the drag started. Crop bounds are fractions of the
 * image size from 0 to 1, so pixel movement is first turned into fractions. Each moved edge is
 * clamped to stay inside the image and at least minSize away from the opposite edge. The new
 * bounds are then reported to onCropChanged.
 */
package net.welvito.cloudhundeschisstracker.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class CropDragChange(
    private val imgW: Float,
    private val imgH: Float,
    private val onCropChanged: (Float, Float, Float, Float) -> Unit,
    private val dragHandle: MutableIntState,
    private val cropLeft: MutableState<Float>,
    private val cropRight: MutableState<Float>,
    private val cropTop: MutableState<Float>,
    private val cropBottom: MutableState<Float>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, drag: Offset) {
        // Every drag event is marked consumed, even when no handle is active and nothing moves.
        change.consume()
        // A negative handle means the drag did not start on any handle, so the whole drag leaves
        // the crop unchanged.
        if (dragHandle.intValue < 0) return
        // Example: imgW 400 and drag.x 20 give dx 0.05. With left 0.10 and right 0.50, handle 6
        // moves left to 0.15, and left can never pass 0.45.
        val dx = drag.x / imgW
        val dy = drag.y / imgH
        // The smallest crop width or height, as a fraction of the image size.
        val minSize = 0.05f

        when (dragHandle.intValue) {
            0 -> { // top-left
                cropLeft.value = (cropLeft.value + dx).coerceIn(0f, cropRight.value - minSize)
                cropTop.value = (cropTop.value + dy).coerceIn(0f, cropBottom.value - minSize)
            }
            1 -> { // top-right
                cropRight.value = (cropRight.value + dx).coerceIn(cropLeft.value + minSize, 1f)
                cropTop.value = (cropTop.value + dy).coerceIn(0f, cropBottom.value - minSize)
            }
            2 -> { // bottom-left
                cropLeft.value = (cropLeft.value + dx).coerceIn(0f, cropRight.value - minSize)
                cropBottom.value = (cropBottom.value + dy).coerceIn(cropTop.value + minSize, 1f)
            }
            3 -> { // bottom-right
                cropRight.value = (cropRight.value + dx).coerceIn(cropLeft.value + minSize, 1f)
                cropBottom.value = (cropBottom.value + dy).coerceIn(cropTop.value + minSize, 1f)
            }
            4 -> { // top edge
                cropTop.value = (cropTop.value + dy).coerceIn(0f, cropBottom.value - minSize)
            }
            5 -> { // bottom edge
                cropBottom.value = (cropBottom.value + dy).coerceIn(cropTop.value + minSize, 1f)
            }
            6 -> { // left edge
                cropLeft.value = (cropLeft.value + dx).coerceIn(0f, cropRight.value - minSize)
            }
            7 -> { // right edge
                cropRight.value = (cropRight.value + dx).coerceIn(cropLeft.value + minSize, 1f)
            }
        }
        // Runs after every handled event, even when clamping left all four values unchanged.
        onCropChanged(cropLeft.value, cropTop.value, cropRight.value, cropBottom.value)
    }
}
