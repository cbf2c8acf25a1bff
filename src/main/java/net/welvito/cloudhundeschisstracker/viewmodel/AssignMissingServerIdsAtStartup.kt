package net.welvito.cloudhundeschisstracker.viewmodel

/**
 * Startup step: assign missing `serverId`s to existing entries.
 */
internal suspend fun MainViewModel.assignMissingServerIdsAtStartup() {
    assignMissingServerIds()
}
