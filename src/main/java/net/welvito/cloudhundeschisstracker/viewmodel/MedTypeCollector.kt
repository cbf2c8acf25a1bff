package net.welvito.cloudhundeschisstracker.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import net.welvito.cloudhundeschisstracker.data.LogEntry

/**
 * Converts emitted log lists into the sorted, distinct medication names
 * of "MEDS" entries.
 *
 * [collector] receives the derived medication names for each emitted log list.
 */
class MedTypeCollector(private val collector: FlowCollector<List<String>>) : FlowCollector<List<LogEntry>> {
    override suspend fun emit(value: List<LogEntry>) {
        // Case-sensitive String order, so ["b", "A", "b", " "] yields ["A", "b"].
        collector.emit(value
            .filter { it.eventType == "MEDS" && it.medType.isNotBlank() }
            .map { it.medType }
            .distinct()
            .sorted()
        )
    }
}
