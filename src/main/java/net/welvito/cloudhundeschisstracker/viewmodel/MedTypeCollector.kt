package net.welvito.cloudhundeschisstracker.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import net.welvito.cloudhundeschisstracker.data.LogEntry

/**
 * Converts emitted log lists into the sorted, distinct medication names
 * of "MEDS" entries.
 *
 * [collector] receives the derived medication names for each emitted log list.
 */
class MedTypeCollector<T>(private val collector: FlowCollector<List<String>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Only List-ness is checked here; a wrong element type fails later inside filter.
        @Suppress("UNCHECKED_CAST")
        val entries = value as List<LogEntry>
        // Case-sensitive String order, so ["b", "A", "b", " "] yields ["A", "b"].
        collector.emit(entries
            .filter { it.eventType == "MEDS" && it.medType.isNotBlank() }
            .map { it.medType }
            .distinct()
            .sorted()
        )
    }
}
