package net.welvito.cloudhundeschisstracker.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import net.welvito.cloudhundeschisstracker.data.LogEntry

class FoodTypesAltFlow(private val upstream: Flow<List<LogEntry>>) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        // Each collect starts a new upstream collection through a new FoodTypesCollector.
        upstream.collect(FoodTypesCollector(collector))
    }
}
