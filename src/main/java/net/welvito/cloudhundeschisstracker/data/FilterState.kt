/*
 * Holds log entry filter and sort choices.
 */
package net.welvito.cloudhundeschisstracker.data

data class FilterState(
    val dogIds: Set<Long> = emptySet(),
    val eventTypes: Set<EventType> = emptySet(),
    val dateFrom: Long? = null,
    val dateTo: Long? = null,
    val sortAscending: Boolean = false,
) {
    /**
     * Sort order is ignored; any chosen dog, event type or date bound makes this true.
     */
    val isActive: Boolean get() = dogIds.isNotEmpty()
            || eventTypes.isNotEmpty()
            || dateFrom != null
            || dateTo != null
}
