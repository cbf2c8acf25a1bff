package net.welvito.cloudhundeschisstracker.viewmodel

/**
 * Loads all log entries for PDF export.
 * Suspended function that fetches data from the database.
 */
internal suspend fun MainViewModel.loadEntriesForPdf() = dao.getAllEntriesOnce()
