/*
 * Runs login, registration with its mail code, and the forgotten-password reset as one screen that
 * switches between modes. From CHOOSE the user goes to LOGIN or REGISTER. A successful register
 * leads to VERIFY, and LOGIN offers FORGOT_PASSWORD, which leads to RESET_PASSWORD and then back
 * to LOGIN. The email, password and code states are shared by all modes, so an address typed once
 * carries over. Each server request goes through call, which handles the busy and error states.
 * Login and verify end in onSuccess, and the other requests move on with switchTo.
 */
package net.welvito.cloudhundeschisstracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.welvito.cloudhundeschisstracker.data.ApiService
import net.welvito.cloudhundeschisstracker.data.ForgotPasswordRequest
import net.welvito.cloudhundeschisstracker.data.LoginRequest
import net.welvito.cloudhundeschisstracker.data.RegisterRequest
import net.welvito.cloudhundeschisstracker.data.ResetPasswordRequest
import net.welvito.cloudhundeschisstracker.data.VerifyRequest

/**
 * File-private, so only code in this file can switch between these modes.
 */
private enum class AuthMode { CHOOSE, LOGIN, REGISTER, VERIFY, FORGOT_PASSWORD, RESET_PASSWORD }

/**
 * Login, registration with its verification code, and the forgotten-password reset. onSuccess gets
 * the session token and the account's e-mail; onBack leaves the screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthScreen(
    api: ApiService,
    strings: AppStrings,
    prefillEmail: String,
    onSuccess: (token: String, email: String) -> Unit,
    onBack: () -> Unit,
) {
    // Starts at CHOOSE each time the screen enters composition.
    var mode by remember { mutableStateOf(AuthMode.CHOOSE) }
    // remember without a key reads prefillEmail only once, so a later change to the parameter is
    // not picked up.
    var email by remember { mutableStateOf(prefillEmail) }
    // Shared by the login, register and reset fields. It is cleared only on the way into and out
    // of the reset step, so otherwise a typed password follows mode changes.
    var password by remember { mutableStateOf("") }
    // Shared by VERIFY and RESET_PASSWORD; it is emptied before entering either.
    var code by remember { mutableStateOf("") }
    // Read by ready below, so every action button is disabled while a request runs.
    var busy by remember { mutableStateOf(false) }
    // error appears under the form in the error colour, and info above it in the primary colour.
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    // Tied to this composition, so leaving the screen cancels any request still running.
    val scope = rememberCoroutineScope()

    // Clears the error and replaces info with message; with no message, info is cleared too.
    fun switchTo(next: AuthMode, message: String? = null) {
        mode = next
        error = null
        info = message
    }

    // Runs one server call with the busy state; a failure shows errorText and stays in this mode.
    fun call(errorText: String, block: suspend () -> Unit) {
        // Set before launching, so the buttons show as disabled from the next recomposition and do
        // not wait for the coroutine to start.
        busy = true
        error = null
        scope.launch {
            // Only failures set the error. On success the block itself has already moved on by
            // calling switchTo or onSuccess.
            runCatching { block() }.onFailure { error = errorText }
            // Reset after either outcome, so the form becomes usable again.
            busy = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when (mode) {
                            AuthMode.CHOOSE -> strings.authSectionTitle
                            AuthMode.LOGIN -> strings.authLoginTitle
                            AuthMode.REGISTER -> strings.authRegisterTitle
                            AuthMode.VERIFY -> strings.authVerifyTitle
                            AuthMode.FORGOT_PASSWORD -> strings.authResetPasswordTitle
                            AuthMode.RESET_PASSWORD -> strings.authNewPasswordTitle
                        }
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { if (mode == AuthMode.CHOOSE) onBack() else switchTo(AuthMode.CHOOSE) }) {
                        // The enclosing button leaves the screen only from CHOOSE. Any other mode,
                        // even RESET_PASSWORD, goes straight back to CHOOSE with its messages
                        // cleared.
                        Icon(Icons.Default.ArrowBack, contentDescription = strings.commonBack)
                    }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // One field bound to email, reused by LOGIN, REGISTER and FORGOT_PASSWORD, so all
            // three edit the same value.
            val emailField = @Composable {
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text(strings.authEmail) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // Takes its label as a parameter, so the same password state serves as both "password"
            // and "new password".
            val passwordField = @Composable { label: String ->
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text(label) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // The base condition for every button: not busy and an e-mail that is not just blanks.
            // Each mode then adds its own checks, and the e-mail is trimmed before it is sent.
            val ready = !busy && email.isNotBlank()

            // Shown above any mode's content, for example the success note after registering.
            info?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            when (mode) {
                AuthMode.CHOOSE -> {
                    Text(strings.authAutoSyncNote)
                    Button(onClick = { switchTo(AuthMode.LOGIN) }, modifier = Modifier.fillMaxWidth()) {
                        Text(strings.authLoginButton)
                    }
                    OutlinedButton(onClick = { switchTo(AuthMode.REGISTER) }, modifier = Modifier.fillMaxWidth()) {
                        Text(strings.authRegisterButton)
                    }
                }
                AuthMode.LOGIN -> {
                    emailField()
                    passwordField(strings.authPassword)
                    Button(
                        enabled = ready && password.isNotEmpty(),
                        onClick = {
                            call(strings.authLoginError) {
                                // Only the e-mail is trimmed; the password goes as typed.
                                // onSuccess receives the e-mail from the server's answer, not the
                                // typed text.
                                val auth = api.login(LoginRequest(email.trim(), password))
                                onSuccess(auth.token, auth.email)
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(strings.authLoginButton) }
                    TextButton(onClick = { switchTo(AuthMode.FORGOT_PASSWORD) }) { Text(strings.authForgotPassword) }
                }
                AuthMode.REGISTER -> {
                    emailField()
                    passwordField(strings.authPassword)
                    Button(
                        enabled = ready && password.isNotEmpty(),
                        onClick = {
                            call(strings.authRegisterError) {
                                // switchTo runs only if register did not throw, so a failed
                                // registration stays in REGISTER and shows authRegisterError.
                                api.register(RegisterRequest(email.trim(), password))
                                code = ""
                                switchTo(AuthMode.VERIFY, strings.authRegisterSuccess)
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(strings.authRegisterButton) }
                }
                AuthMode.VERIFY -> {
                    OutlinedTextField(
                        value = code,
                        // The code is six digits; anything else typed is dropped.
                        onValueChange = { code = it.filter(Char::isDigit).take(6) },
                        label = { Text(strings.authVerificationCode) },
                        supportingText = { Text(strings.authVerificationCodeHint) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Needs exactly six digits. Because the field filters input, "12345" keeps the
                    // button disabled and "1234567" is cut to "123456".
                    Button(
                        enabled = ready && code.length == 6,
                        onClick = {
                            call(strings.authVerifyError) {
                                // Verify answers with the same token and e-mail as login, so a
                                // confirmed code signs the user in straight away.
                                val auth = api.verify(VerifyRequest(email.trim(), code))
                                onSuccess(auth.token, auth.email)
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(strings.authVerifyButton) }
                }
                AuthMode.FORGOT_PASSWORD -> {
                    Text(strings.authForgotPasswordDesc)
                    emailField()
                    Button(
                        enabled = ready,
                        onClick = {
                            call(strings.authResetError) {
                                // Only the e-mail is needed here. On success, code and password
                                // are emptied so the reset form opens blank.
                                api.forgotPassword(ForgotPasswordRequest(email.trim()))
                                code = ""
                                password = ""
                                switchTo(AuthMode.RESET_PASSWORD, strings.authForgotPasswordSuccess)
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(strings.authSendCodeBtn) }
                }
                AuthMode.RESET_PASSWORD -> {
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it.trim() },
                        label = { Text(strings.authResetCode) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    passwordField(strings.authNewPasswordField)
                    Button(
                        enabled = ready && code.isNotEmpty() && password.isNotEmpty(),
                        onClick = {
                            call(strings.authResetError) {
                                // On success the password is cleared and LOGIN opens with the
                                // success note. The e-mail stays, so the login form is already
                                // filled in.
                                api.resetPassword(ResetPasswordRequest(email.trim(), code, password))
                                password = ""
                                switchTo(AuthMode.LOGIN, strings.authResetSuccess)
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(strings.authSetPasswordBtn) }
                }
            }
            // The spinner and the error sit below whichever mode is shown.
            if (busy) CircularProgressIndicator()
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
