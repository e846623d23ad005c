/*
 * Draws the sign-in form inside a caller's column: heading, email and password fields, error line,
 * sign-in button and a button for account creation. Email, password and the sign-up flag are
 * MutableState objects owned by the caller, so changes here reach the caller's state. Keyboard
 * submit and the button both send the trimmed email and the untouched password to vm.signIn.
 */
package com.jalletia.android.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SignInPage(
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val vm: AccountViewModel,
    private val showSignUpState: MutableState<Boolean>,
    private val uiState: State<AccountViewModel.UiState>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        var email by emailState
        var password by passwordState
        // Writing showSignUp updates the caller's showSignUpState; this page only ever sets it to
        // true.
        var showSignUp by showSignUpState
        AuthMasthead(headline = "JalleTia")
        AuthCredentialsFields(
            email = email,
            onEmailChange = { email = it },
            password = password,
            onPasswordChange = { password = it },
            onSubmit = { vm.signIn(email.trim(), password) },
            modifier = Modifier.padding(top = 40.dp),
        )
        AuthErrorText(message = uiState.value.error)
        val busy = uiState.value.busy
        AuthPrimaryButton(
            label = "Sign in",
            busy = busy,
            enabled = email.isNotBlank() && password.isNotEmpty() && !busy,
            onClick = { vm.signIn(email.trim(), password) },
            modifier = Modifier.padding(top = 16.dp),
        )
        // Clears any sign-in error before setting showSignUp, so the message is not carried into
        // the next view.
        AuthSecondaryButton(
            label = "Create account",
            onClick = {
                vm.clearError()
                showSignUp = true
            },
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
