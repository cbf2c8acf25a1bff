package net.welvito.cloudhundeschisstracker.viewmodel

/**
 * Assigns server IDs to entries that have none after a restore.
 */
internal suspend fun assignMissingServerIdsAfterRestore(model: MainViewModel) {
    // Any exception from the model propagates to the caller unchanged.
    model.assignMissingServerIds()
}
