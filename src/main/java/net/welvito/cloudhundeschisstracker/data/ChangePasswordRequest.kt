/*
 * Request body carrying the current password and the new one.
 */
package net.welvito.cloudhundeschisstracker.data

data class ChangePasswordRequest(val old_password: String, val new_password: String)
