package net.welvito.cloudhundeschisstracker.data

/**
 * The server's plain answer to a request that returns no data.
 */
data class MessageResponse(val message: String)
