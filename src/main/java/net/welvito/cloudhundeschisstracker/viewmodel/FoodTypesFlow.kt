/*
 * Wraps a flow of log entry lists so that collectors receive food type lists instead; nothing is
 * cached, so each collect runs the upstream again.
 */
package net.welvito.cloudhundeschisstracker.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import net.welvito.cloudhundeschisstracker.data.LogEntry

class FoodTypesFlow(private val upstream: Flow<List<LogEntry>>) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(FoodTypesCollector(collector))
    }
}
