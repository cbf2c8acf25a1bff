/*
 * Passes a password-change result, success or failure, unchanged to the caller's callback.
 */
package net.welvito.cloudhundeschisstracker.viewmodel

internal fun changePasswordResult(
    onResult: (Result<String>) -> Unit,
    result: Result<String>
) {
    onResult(result)
}
