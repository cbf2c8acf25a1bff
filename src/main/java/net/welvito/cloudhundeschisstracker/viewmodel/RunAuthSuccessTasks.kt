package net.welvito.cloudhundeschisstracker.viewmodel

/** Task to run after a successful authentication. */
internal suspend fun MainViewModel.runAuthSuccessTasks() {
    // Any exception from assignMissingServerIds propagates to the caller unchanged.
    assignMissingServerIds()
}
