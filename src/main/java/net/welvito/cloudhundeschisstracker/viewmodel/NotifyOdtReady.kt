package net.welvito.cloudhundeschisstracker.viewmodel

import android.content.Intent

/**
 * Hands the intent for the exported ODT file to the callback.
 */
internal fun notifyOdtReady(
    onReady: (Intent) -> Unit,
    intent: Intent,
) {
    // Runs the callback directly on the calling thread, with no dispatch.
    onReady(intent)
}
