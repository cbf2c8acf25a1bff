/*
 * Reduces each list of log entries to its distinct, sorted food type names for the wrapped
 * collector.
 */
package net.welvito.cloudhundeschisstracker.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import net.welvito.cloudhundeschisstracker.data.LogEntry

class FoodTypesCollector(private val collector: FlowCollector<List<String>>) : FlowCollector<List<LogEntry>> {
    override suspend fun emit(value: List<LogEntry>) {
        val foodEntries = value.filter { it.eventType == "FOOD" && it.foodType.isNotBlank() }
        val foodTypes = foodEntries.map { it.foodType }
        // Sorting is case-sensitive, so Wet comes before dry.
        collector.emit(foodTypes.distinct().sorted())
    }
}
