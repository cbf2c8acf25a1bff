/*
 * Resets the active handle to -1 when a drag is cancelled, so no handle stays selected.
 */
package net.welvito.cloudhundeschisstracker.ui

import androidx.compose.runtime.MutableIntState

internal class DragCancelReset(
    private val dragHandle: MutableIntState
) : () -> Unit {
    override fun invoke() {
        dragHandle.intValue = -1
    }
}
