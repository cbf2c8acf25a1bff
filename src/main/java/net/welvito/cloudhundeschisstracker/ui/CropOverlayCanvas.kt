/*
 * Draws a crop-selection overlay for a Compose canvas. The crop fractions held in four shared
 * states are mapped onto the image's on-screen rectangle. The area outside the box is dimmed, and
 * the box gets a border, a rule-of-thirds grid and drag handles at its corners and edge midpoints.
 * The states are read inside invoke, so each redraw uses their current values.
 */
package net.welvito.cloudhundeschisstracker.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * The crop states are fractions of the image's width and height. imgLeft, imgTop, imgW and imgH
 * place the image within a containerW by containerH area, all in the same pixel space.
 */
internal class CropOverlayCanvas(private val imgLeft: Float, private val imgW: Float, private val imgTop: Float, private val imgH: Float, private val containerW: Float, private val containerH: Float, private val cropLeftState: MutableState<Float>, private val cropTopState: MutableState<Float>, private val cropRightState: MutableState<Float>, private val cropBottomState: MutableState<Float>) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // Fraction to pixel: with imgLeft 10, imgW 200 and a left fraction of 0.25, cx1 is 10 + 50
        // = 60.
        val cx1 = imgLeft + cropLeftState.value * imgW
        val cy1 = imgTop + cropTopState.value * imgH
        val cx2 = imgLeft + cropRightState.value * imgW
        val cy2 = imgTop + cropBottomState.value * imgH

        val overlayColor = Color.Black.copy(alpha = 0.6f)
        // Full-width bands go above and below the box, then side bands span only the box's height,
        // so the corner areas are not shaded twice.
        drawScope.drawRect(overlayColor, Offset.Zero, Size(containerW, cy1))
        drawScope.drawRect(overlayColor, Offset(0f, cy2), Size(containerW, containerH - cy2))
        drawScope.drawRect(overlayColor, Offset(0f, cy1), Size(cx1, cy2 - cy1))
        drawScope.drawRect(overlayColor, Offset(cx2, cy1), Size(containerW - cx2, cy2 - cy1))

        val cropSize = Size(cx2 - cx1, cy2 - cy1)
        drawScope.drawRect(Color.White, Offset(cx1, cy1), cropSize, style = Stroke(width = 2f))

        // Two interior lines each way split the box into thirds; for example, a box 90 wide gets
        // verticals at cx1 + 30 and cx1 + 60.
        val thirdW = cropSize.width / 3f
        val thirdH = cropSize.height / 3f
        val gridColor = Color.White.copy(alpha = 0.4f)
        for (i in 1..2) {
            drawScope.drawLine(gridColor, Offset(cx1 + i * thirdW, cy1), Offset(cx1 + i * thirdW, cy2),
                strokeWidth = 1f)
            drawScope.drawLine(gridColor, Offset(cx1, cy1 + i * thirdH), Offset(cx2, cy1 + i * thirdH),
                strokeWidth = 1f)
        }

        val hLen = 24f
        val hW = 4f
        // Each corner gets two 24-pixel strokes running inward along its edges, forming an L.
        drawScope.drawLine(Color.White, Offset(cx1, cy1), Offset(cx1 + hLen, cy1), strokeWidth = hW)
        drawScope.drawLine(Color.White, Offset(cx1, cy1), Offset(cx1, cy1 + hLen), strokeWidth = hW)
        drawScope.drawLine(Color.White, Offset(cx2, cy1), Offset(cx2 - hLen, cy1), strokeWidth = hW)
        drawScope.drawLine(Color.White, Offset(cx2, cy1), Offset(cx2, cy1 + hLen), strokeWidth = hW)
        drawScope.drawLine(Color.White, Offset(cx1, cy2), Offset(cx1 + hLen, cy2), strokeWidth = hW)
        drawScope.drawLine(Color.White, Offset(cx1, cy2), Offset(cx1, cy2 - hLen), strokeWidth = hW)
        drawScope.drawLine(Color.White, Offset(cx2, cy2), Offset(cx2 - hLen, cy2), strokeWidth = hW)
        drawScope.drawLine(Color.White, Offset(cx2, cy2), Offset(cx2, cy2 - hLen), strokeWidth = hW)

        val midX = (cx1 + cx2) / 2f
        val midY = (cy1 + cy2) / 2f
        val eLen = 16f
        // Bars 32 pixels long, centered on each edge, mark the midpoints.
        drawScope.drawLine(Color.White, Offset(midX - eLen, cy1), Offset(midX + eLen, cy1), strokeWidth = hW)
        drawScope.drawLine(Color.White, Offset(midX - eLen, cy2), Offset(midX + eLen, cy2), strokeWidth = hW)
        drawScope.drawLine(Color.White, Offset(cx1, midY - eLen), Offset(cx1, midY + eLen), strokeWidth = hW)
        drawScope.drawLine(Color.White, Offset(cx2, midY - eLen), Offset(cx2, midY + eLen), strokeWidth = hW)
    }
}
