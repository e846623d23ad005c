/*
 * Draws the sign-up form inside a caller's column: heading, email and password fields, error line,
 * submit button and bottom spacer. Field text lives in MutableState objects owned by the caller,
 * so edits here write back to that state. Keyboard submit and the button both send the trimmed
 * email and the untouched password to vm.signUp.
 */
package com.jalletia.android.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ── Inner screens ────────────────────────────────────────────────────

internal class CreateAccountPage(
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val vm: AccountViewModel,
    private val uiState: State<AccountViewModel.UiState>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // Delegated vars read and write emailState and passwordState directly, so the change
        // lambdas below update the caller's state.
        var email by emailState
        var password by passwordState
        AuthMasthead(headline = "Create account")
        AuthCredentialsFields(
            email = email,
            onEmailChange = { email = it },
            password = password,
            onPasswordChange = { password = it },
            onSubmit = { vm.signUp(email.trim(), password) },
            modifier = Modifier.padding(top = 40.dp),
        )
        AuthErrorText(message = uiState.value.error)
        val busy = uiState.value.busy
        // Enabled only when the email has a non-space character, the password is non-empty and no
        // request is running; a password of "  " still counts as filled.
        AuthPrimaryButton(
            label = "Create account",
            busy = busy,
            enabled = email.isNotBlank() && password.isNotEmpty() && !busy,
            onClick = { vm.signUp(email.trim(), password) },
            modifier = Modifier.padding(top = 16.dp),
        )
        Spacer(modifier = Modifier.height(48.dp))
    }
}
