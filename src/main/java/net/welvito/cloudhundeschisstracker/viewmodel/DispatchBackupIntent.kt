/*
 * Hands the prepared backup Intent straight to the caller's onReady callback, unchanged.
 */
package net.welvito.cloudhundeschisstracker.viewmodel

import android.content.Intent

internal fun dispatchBackupIntent(
    onReady: (Intent) -> Unit,
    intent: Intent
) {
    onReady(intent)
}
