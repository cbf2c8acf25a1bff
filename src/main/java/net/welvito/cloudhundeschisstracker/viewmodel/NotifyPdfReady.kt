package net.welvito.cloudhundeschisstracker.viewmodel

import android.content.Intent

/**
 * Hands the intent for the exported PDF file to the callback.
 */
internal fun notifyPdfReady(
    onReady: (Intent) -> Unit,
    intent: Intent,
) {
    // Runs the callback directly on the calling thread, with no dispatch.
    onReady(intent)
}
