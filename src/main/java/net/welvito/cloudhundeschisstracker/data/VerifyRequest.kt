/*
 * Request body pairing an email address with its verification code.
 */
package net.welvito.cloudhundeschisstracker.data

data class VerifyRequest(val email: String, val code: String)
