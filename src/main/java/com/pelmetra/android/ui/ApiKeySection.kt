/*
 * Renders a masked key field, a Save button and a Clear button inside the caller's column, editing
 * the caller's anthropicKey and savedNote states. Save stores the field text under
 * "anthropic_api_key" through PelmetraCredentials, and Clear stores an empty string under the same
 * name.
 */
package com.pelmetra.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.pelmetra.android.data.PelmetraCredentials

/**
 * Contents of the Anthropic API key section. Save persists the key and sets
 * the saved note; Clear empties both the field and the stored key.
 */
@Composable
fun ColumnScope.AnthropicKeySection(anthropicKey: MutableState<String>, savedNote: MutableState<String?>) {
    // Each keystroke writes into the caller's state, so the buttons and status below recompose
    // from it.
    OutlinedTextField(
        value = anthropicKey.value,
        onValueChange = { anthropicKey.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Anthropic API key") },
        visualTransformation = PasswordVisualTransformation(),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        // Save is disabled for blank or whitespace-only text such as "  ", and it stores the text
        // untrimmed.
        Button(
            onClick = {
                PelmetraCredentials.set("anthropic_api_key", anthropicKey.value)
                savedNote.value = "Saved!"
            },
            enabled = anthropicKey.value.isNotBlank(),
        ) { Text("Save") }
        // Clear does not reset savedNote, so an earlier "Saved!" stays set.
        if (anthropicKey.value.isNotBlank()) {
            TextButton(
                onClick = {
                    anthropicKey.value = ""
                    PelmetraCredentials.set("anthropic_api_key", "")
                },
            ) { Text("Clear") }
        }
    }
    // The status flag is taken from the field text, not from what was stored, so unsaved typing
    // already counts.
    CredStatus(anthropicKey.value.isNotBlank(), "Used by `claude` for the Work Todos command")
}
