package net.welvito.cloudhundeschisstracker.viewmodel

/**
 * Runs the completion callback once the backup has been written.
 */
internal fun notifyBackupSaved(onComplete: () -> Unit) {
    // Runs on the caller's thread, with no dispatcher switch.
    onComplete()
}
