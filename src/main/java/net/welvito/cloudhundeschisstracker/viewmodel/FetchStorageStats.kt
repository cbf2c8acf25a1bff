package net.welvito.cloudhundeschisstracker.viewmodel

/**
 * Fetches storage statistics from the API.
 */
internal suspend fun MainViewModel.fetchStorageStats() =
    api.getStorageStats("Bearer ${authPrefs.authToken}")
