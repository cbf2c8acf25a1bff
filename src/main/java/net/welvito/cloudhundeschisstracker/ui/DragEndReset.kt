/*
 * Resets the active handle to -1 when a drag ends, so the next drag starts from a new hit test.
 */
package net.welvito.cloudhundeschisstracker.ui

import androidx.compose.runtime.MutableIntState

internal class DragEndReset(
    private val dragHandle: MutableIntState
) : () -> Unit {
    override fun invoke() {
        dragHandle.intValue = -1
    }
}
