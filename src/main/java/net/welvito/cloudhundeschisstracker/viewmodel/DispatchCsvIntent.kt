/*
 * Hands the prepared CSV Intent straight to the caller's onReady callback, unchanged.
 */
package net.welvito.cloudhundeschisstracker.viewmodel

import android.content.Intent

internal fun dispatchCsvIntent(
    onReady: (Intent) -> Unit,
    intent: Intent
) {
    onReady(intent)
}
