/*
 * Builds the settings screen as a composable that takes the surrounding scaffold's padding and
 * lays out one vertically scrolling column of titled sections. It covers the GitHub token, the
 * tester's email, three service-credential sections, request metrics and repository config. The
 * credential sections read and write caller-owned MutableState fields, so the typed values live
 * outside this composable and survive its recompositions. Every Save writes to the shared
 * savedNote, and the column shows that one message beneath the credential sections.
 */
package com.pelmetra.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.pelmetra.android.PelmetraEnv
import com.pelmetra.android.data.PelmetraCredentials
import com.pelmetra.android.github.GitHubRequestMetrics
import com.pelmetra.android.model.PelmetraConfig

class SettingsViewPaddingContent(
    private val patState: MutableState<String>,
    private val config: PelmetraConfig,
    private val savedNote: MutableState<String?>,
    private val emailState: MutableState<String>,
    private val anthropicState: MutableState<String>,
    private val openRouterState: MutableState<String>,
    private val blandKeyState: MutableState<String>,
    private val blandPhoneState: MutableState<String>,
    private val metrics: GitHubRequestMetrics.Counters,
) : @Composable ((PaddingValues) -> Unit) {
    @Composable
    override fun invoke(padding: PaddingValues) {
        // The scaffold padding is applied before fillMaxSize and verticalScroll, so the insets
        // stay outside the scrolling area. The trailing 16dp padding sits inside the scroll, so it
        // scrolls along with the content.
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Section("GitHub PAT") {
                gitHubPatContent(
                    patState = patState,
                    config = config,
                    savedNote = savedNote,
                )
            }
            Section("Your Email") {
                emailContent(
                    config = config,
                    emailState = emailState,
                    savedNote = savedNote,
                )
            }
            Section("Anthropic API Key") {
                AnthropicKeySection(
                    anthropicKey = anthropicState,
                    savedNote = savedNote,
                )
            }
            Section("OpenRouter API Key") {
                OpenRouterKeySection(
                    openRouterKey = openRouterState,
                    savedNote = savedNote,
                )
            }
            Section("Bland.ai") {
                // The section is built as an object, and its invoke is called with that object as
                // receiver inside this Section's content lambda.
                with(BlandCredentialsSection(
                    blandKey = blandKeyState,
                    blandPhone = blandPhoneState,
                    savedNote = savedNote,
                )) { invoke() }
            }
            // The message is placed after every credential section, so one confirmation line
            // serves all the Save buttons above it. It stays visible for as long as savedNote is
            // non-null.
            savedNote.value?.let { msg ->
                Text(msg, color = TkColors.verdictPassed)
            }
            Section("GitHub API usage") {
                with(MetricsSection(metrics)) { invoke() }
            }
            Section("Repository") {
                with(ConfigSection(config = config)) { invoke() }
            }
        }
    }
}

/** The GitHub token field; Save stores it under the config's token key. */
@Composable
private fun gitHubPatContent(patState: MutableState<String>, config: PelmetraConfig, savedNote: MutableState<String?>) {
    TkSecureField(patState.value, { patState.value = it }, "Fine-grained Personal Access Token")
    TkButton("Save") {
        // The token goes through PelmetraCredentials under config.patKey, while the email below
        // goes to plain preferences.
        PelmetraCredentials.set(config.patKey, patState.value)
        savedNote.value = "Saved!"
    }
    // The status follows the current field text, not what was saved, so typing a token shows it as
    // present before Save is pressed.
    CredStatus(patState.value.isNotBlank(), "Needed to list and move testables")
}

/** The tester's email, stamped on new uploads; Save keeps it in the kit's preferences. */
@Composable
private fun emailContent(config: PelmetraConfig, emailState: MutableState<String>, savedNote: MutableState<String?>) {
    // KeyboardType.Email only chooses the soft keyboard layout.
    TkTextField(emailState.value, { emailState.value = it }, "Your email address", keyboardType = KeyboardType.Email)
    TkButton("Save") {
        // apply() commits the edit to the in-memory preferences at once and writes to disk in the
        // background.
        PelmetraEnv.prefs.edit().putString(config.emailKey, emailState.value).apply()
        savedNote.value = "Saved!"
    }
}
