/*
 * Carries the e-mail and password that the login request sends.
 */
package net.welvito.cloudhundeschisstracker.data

data class LoginRequest(val email: String, val password: String)
