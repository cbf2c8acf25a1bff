/*
 * Request body carrying an email, a reset token and the new password.
 */
package net.welvito.cloudhundeschisstracker.data

data class ResetPasswordRequest(
    val email: String,
    val token: String,
    val new_password: String
)
