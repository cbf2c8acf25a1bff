package net.welvito.cloudhundeschisstracker.data

/**
 * Registering keeps the account unverified until the code sent by mail is confirmed.
 */
data class RegisterRequest(val email: String, val password: String)
