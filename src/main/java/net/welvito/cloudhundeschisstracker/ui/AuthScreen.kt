package net.welvito.cloudhundeschisstracker.ui



/**
 * File-private, so only code in this file can switch between these modes.
 */
private enum class AuthMode { CHOOSE, LOGIN, REGISTER, VERIFY, FORGOT_PASSWORD, RESET_PASSWORD }

@androidx.compose.runtime.Composable
fun AuthScreen(
    api: net.welvito.cloudhundeschisstracker.data.ApiService,
    strings: AppStrings,
    prefillEmail: String,
    onSuccess: (token: String, email: String) -> Unit,
    onBack: () -> Unit,
) {
    TODO()
}
