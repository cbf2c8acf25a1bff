/*
 * Connects the crop overlay's drag gestures. At drag start the hit test picks a handle, each drag
 * event moves that handle's edges, and drag end or cancel resets the handle to -1. All four
 * callbacks share the same dragHandle state, and both the hit test and the drag use the same image
 * geometry.
 */
package net.welvito.cloudhundeschisstracker.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.cropOverlayPointerInput(
    imgLeft: Float,
    imgW: Float,
    imgTop: Float,
    imgH: Float,
    cropLeft: MutableState<Float>,
    cropTop: MutableState<Float>,
    cropRight: MutableState<Float>,
    cropBottom: MutableState<Float>,
    dragHandle: MutableIntState,
    onCropChanged: (Float, Float, Float, Float) -> Unit
) {
    // This call suspends while gestures are being detected. onDragStart runs once per drag, before
    // any onDrag call.
    detectDragGestures(
        onDragStart = CropHandleHitTest(
            imgLeft, imgW, imgTop, imgH,
            cropLeft, cropTop, cropRight, cropBottom,
            dragHandle
        ),
        onDragEnd = DragEndReset(dragHandle),
        onDragCancel = DragCancelReset(dragHandle),
        onDrag = CropDragChange(
            imgW, imgH, onCropChanged, dragHandle,
            cropLeft, cropRight, cropTop, cropBottom
        )
    )
}
