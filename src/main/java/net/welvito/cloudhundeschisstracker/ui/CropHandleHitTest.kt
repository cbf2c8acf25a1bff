/*
 * Decides which crop handle a drag grabs, based on where the drag starts, and stores the choice in
 * dragHandle for CropDragChange to read. The fractional crop bounds are mapped back to screen
 * pixels using the image offset and size. Corners are tested within an 80-pixel radius, and edges
 * within a 60-pixel band along their length.
 */
package net.welvito.cloudhundeschisstracker.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class CropHandleHitTest(
    private val imgLeft: Float,
    private val imgW: Float,
    private val imgTop: Float,
    private val imgH: Float,
    private val cropLeft: MutableState<Float>,
    private val cropTop: MutableState<Float>,
    private val cropRight: MutableState<Float>,
    private val cropBottom: MutableState<Float>,
    private val dragHandle: MutableIntState
) : (Offset) -> Unit {
    override fun invoke(pos: Offset) {
        // Example: imgLeft 20, imgW 400 and cropLeft 0.25 put the left crop edge at x 120.
        val cx1 = imgLeft + cropLeft.value * imgW
        val cy1 = imgTop + cropTop.value * imgH
        val cx2 = imgLeft + cropRight.value * imgW
        val cy2 = imgTop + cropBottom.value * imgH

        val cornerRadius = 80f
        val edgeThreshold = 60f

        // 0-3: corners (TL, TR, BL, BR), 4-7: edges (top, bottom, left, right), -1: none
        val handle = when {
            (Offset(cx1, cy1) - pos).getDistance() < cornerRadius -> 0
            (Offset(cx2, cy1) - pos).getDistance() < cornerRadius -> 1
            (Offset(cx1, cy2) - pos).getDistance() < cornerRadius -> 2
            (Offset(cx2, cy2) - pos).getDistance() < cornerRadius -> 3
            // Corners are tested first, so a touch near a corner picks the corner even though it
            // also lies in an edge band.
            pos.x in cx1..cx2 && pos.y in (cy1 - edgeThreshold)..(cy1 + edgeThreshold) -> 4
            pos.x in cx1..cx2 && pos.y in (cy2 - edgeThreshold)..(cy2 + edgeThreshold) -> 5
            pos.y in cy1..cy2 && pos.x in (cx1 - edgeThreshold)..(cx1 + edgeThreshold) -> 6
            pos.y in cy1..cy2 && pos.x in (cx2 - edgeThreshold)..(cx2 + edgeThreshold) -> 7
            else -> -1
        }
        // The value is -1 when no test matched, which makes CropDragChange ignore every event of
        // this drag.
        dragHandle.intValue = handle
    }
}
