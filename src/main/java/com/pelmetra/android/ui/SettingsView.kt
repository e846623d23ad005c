/*
 * A settings screen that copies stored GitHub, AI and phone-testing credentials into local Compose
 * state, lets the user edit them, and writes them back only when the Save button is pressed. Until
 * then, edits live only in the remembered state variables. Each credential field is paired with a
 * CredStatus line, and fields are grouped with Section. A usage block appears only when the
 * build's AI provider mode is "server". That block reads a GitHub request metrics snapshot that is
 * taken once and laid out with UsageRow.
 */
package com.pelmetra.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelmetra.android.BuildConfig
import com.pelmetra.android.PelmetraEnv
import com.pelmetra.android.data.PelmetraCredentials
import com.pelmetra.android.github.GitHubRequestMetrics
import com.pelmetra.android.vm.TestingViewModel

/**
 * The opt-in is required because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsView(viewModel: TestingViewModel, onClose: () -> Unit) {
    val config = viewModel.config
    // Each field is seeded from storage once, when the screen first enters composition. The
    // remember calls have no keys, so a change to config's keys during the screen's lifetime does
    // not reload the values.
    var pat by remember { mutableStateOf(PelmetraCredentials.value(config.patKey).orEmpty()) }
    // getString can return null, so the elvis operator keeps the field a non-null String. An
    // absent email shows as an empty field.
    var email by remember { mutableStateOf(PelmetraEnv.prefs.getString(config.emailKey, "") ?: "") }
    // openRouterKey() is used without orEmpty because its result already supports isNotEmpty()
    // below, so it is a non-null value.
    var openRouter by remember { mutableStateOf(PelmetraCredentials.openRouterKey()) }
    var anthropic by remember { mutableStateOf(PelmetraCredentials.value("anthropic_api_key").orEmpty()) }
    var blandKey by remember { mutableStateOf(PelmetraCredentials.value("bland_api_key").orEmpty()) }
    var blandPhone by remember { mutableStateOf(PelmetraCredentials.value("bland_phone_number").orEmpty()) }
    // The note is null until the first save. After that it stays visible for the rest of the
    // screen's lifetime, even if fields are edited again.
    var savedNote by remember { mutableStateOf<String?>(null) }
    // The snapshot is captured once per entry into composition and reused by every row of the
    // usage section below.
    val metrics = remember { GitHubRequestMetrics.snapshot() }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Scaffold(topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = { IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } },
            )
        }) { inner ->
            Column(
                Modifier
                    .padding(inner)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Section("GitHub credentials") {
                    TkSecureField(pat, { pat = it }, "Fine-grained Personal Access Token")
                    TkTextField(email, { email = it }, "Your email address", keyboardType = KeyboardType.Email)
                    // An empty PAT makes the status line show the build-time-credentials message
                    // instead of "Configured".
                    CredStatus(pat.isNotEmpty(), "GitHub access is using the build-time automation credentials.")
                    Text(
                        "Tokens are kept in this device's encrypted app storage. Use a fine-grained PAT with repo read/write, " +
                            "workflow dispatch, and pull request access.",
                        color = Color.Gray, style = MaterialTheme.typography.labelSmall,
                    )
                }
                Section("AI Agent API Keys") {
                    Text(
                        "Add your own LLM API key to chat with the AI Test Agent. OpenRouter is recommended because it gives access to Claude, GPT, Gemini, DeepSeek, and other model families with one credit balance and one key.",
                        color = Color.Gray, style = MaterialTheme.typography.labelSmall,
                    )
                    TkSecureField(openRouter, { openRouter = it }, "OpenRouter API key (recommended)")
                    CredStatus(openRouter.isNotEmpty(), "No OpenRouter key configured")
                    Text("Get a key at openrouter.ai/keys.", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                    TkSecureField(anthropic, { anthropic = it }, "Anthropic API key (optional/direct)")
                    CredStatus(anthropic.isNotEmpty(), "No Anthropic key configured")
                    Text(
                        "Your key is stored locally and used only for the AI Test Agent feature.",
                        color = Color.Gray, style = MaterialTheme.typography.labelSmall,
                    )
                }
                Section("Phone Testing (Bland.ai)") {
                    Text(
                        "To have test failures sent to a real phone number, add your Bland.ai key and phone number.",
                        color = Color.Gray, style = MaterialTheme.typography.labelSmall,
                    )
                    TkSecureField(blandKey, { blandKey = it }, "Bland.ai API Key")
                    CredStatus(blandKey.isNotEmpty(), "No Bland.ai key configured")
                    TkTextField(blandPhone, { blandPhone = it }, "Bland.ai Phone Number")
                    CredStatus(
                        blandPhone.isNotEmpty(),
                        "Set a specific number (e.g. +15551234567) instead of the default.",
                    )
                }
                // Every field is written, including empty ones. Clearing a field and saving
                // therefore passes an empty string to storage rather than skipping it. The note is
                // set only after all six writes return, so an exception in any write leaves it
                // unchanged.
                TkButton("Save Credentials") {
                    PelmetraCredentials.set(config.patKey, pat)
                    // apply() updates the in-memory preferences at once and writes them to disk
                    // asynchronously.
                    PelmetraEnv.prefs.edit().putString(config.emailKey, email).apply()
                    PelmetraCredentials.saveOpenRouterKey(openRouter)
                    PelmetraCredentials.set("anthropic_api_key", anthropic)
                    PelmetraCredentials.set("bland_api_key", blandKey)
                    PelmetraCredentials.set("bland_phone_number", blandPhone)
                    savedNote = "Credentials saved."
                }
                // The note reuses the verdict-passed colour, so a successful save reads like a
                // passing check.
                savedNote?.let { Text(it, color = TkColors.verdictPassed, style = MaterialTheme.typography.bodySmall) }
                // The comparison ignores case, so "server" and "Server" both show the usage
                // section. Any other mode hides it entirely.
                if (BuildConfig.AI_PROVIDER_MODE.equals("server", ignoreCase = true)) {
                    // The context is read here in composable scope because the click lambda below
                    // is not composable and cannot read LocalContext itself.
                    val context = LocalContext.current
                    Section("Today's API usage") {
                        Text(
                            "Scheduled or manual workflow runs consume GitHub Actions minutes; repository activity through the Contents API may also consume GitHub egress bandwidth.",
                            color = Color.Gray, style = MaterialTheme.typography.labelSmall,
                        )
                        // The refresh receives the Android context captured above.
                        TkButton("Refresh device usage snapshot") { metrics.refreshTodayBytesIn(context) }
                        // Each row calls metrics.today() on its own rather than sharing one
                        // result.
                        UsageRow("GitHub HTTP responses", "${metrics.today().requests} today")
                        UsageRow("Response bytes received", "${metrics.today().bytesIn.formatBytes()} today")
                        UsageRow("Workflow runs triggered", "${metrics.today().workflowsStarted} today")
                        // The totals line reads lifetime counters straight from the remembered
                        // snapshot, beside the per-day rows above.
                        Text(
                            "${metrics.totalRequests} total requests since install - ${metrics.totalWorkflows} total workflow runs.",
                            color = Color.Gray, style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Stacks a semibold title above the caller's content with 8dp spacing, all left-aligned, and
 * closes the group with a divider. Every section on the settings screen therefore ends with a
 * separator line, including the last one. Content runs in ColumnScope, so callers can use
 * column-specific modifiers.
 */
@Composable
internal fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        content()
        HorizontalDivider()
    }
}

/**
 * Shows "Configured" in the passed colour when ok is true, otherwise shows the caller's hint in
 * gray. Callers pass a non-empty check as ok, so a saved but blank value shows the hint. For
 * example, an empty Anthropic field shows "No Anthropic key configured".
 */
@Composable
internal fun CredStatus(ok: Boolean, hint: String) {
    Text(
        if (ok) "Configured" else hint,
        color = if (ok) TkColors.verdictPassed else Color.Gray,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Lays out one label-value pair across the full width, with the gray label at the start and the
 * value pushed to the end by SpaceBetween. Top alignment keeps both texts level with each other's
 * first line when either one wraps.
 */
@Composable
internal fun UsageRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}
