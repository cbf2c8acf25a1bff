package net.welvito.cloudhundeschisstracker.data

/**
 * Asks the server to send a reset code to this address.
 */
data class ForgotPasswordRequest(val email: String)
