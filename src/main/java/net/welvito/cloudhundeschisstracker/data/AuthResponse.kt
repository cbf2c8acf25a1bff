/*
 * Login or registration reply carrying the session token and email.
 */
package net.welvito.cloudhundeschisstracker.data

data class AuthResponse(
    val token: String,
    val email: String
)
