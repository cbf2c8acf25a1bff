package net.welvito.cloudhundeschisstracker.viewmodel

/**
 * Passes the restore result to the completion callback.
 */
internal fun notifyRestoreBackupResult(
    onComplete: (Result<Pair<Int, Int>>) -> Unit,
    result: Result<Pair<Int, Int>>,
) {
    // The result is forwarded as is, so a failure reaches the callback instead of being thrown.
    onComplete(result)
}
