package net.welvito.cloudhundeschisstracker.viewmodel

/**
 * Loads all log entries for ODT export.
 * Suspended function that fetches data from the database.
 */
internal suspend fun MainViewModel.loadEntriesForOdt() = dao.getAllEntriesOnce()
