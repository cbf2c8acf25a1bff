package net.welvito.cloudhundeschisstracker.viewmodel

/**
 * Represents the overall state of the synchronization process.
 */
enum class SyncState {
    /**
     * Declaration order fixes each value's ordinal and compareTo result.
     */
    IDLE, SYNCING, SUCCESS, ERROR
}
