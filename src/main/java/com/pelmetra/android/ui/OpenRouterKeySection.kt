/*
 * Renders a masked OpenRouter key field and a Save button inside the caller's column. Save passes
 * the field text to PelmetraCredentials.saveOpenRouterKey and sets the caller's savedNote.
 */
package com.pelmetra.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.foundation.layout.fillMaxWidth
import com.pelmetra.android.data.PelmetraCredentials

/**
 * Contents of the OpenRouter key section (the key is used by the
 * paste-to-testable extractor).
 */
@Composable
fun ColumnScope.OpenRouterKeySection(openRouterKey: MutableState<String>, savedNote: MutableState<String?>) {
    OutlinedTextField(
        value = openRouterKey.value,
        onValueChange = { openRouterKey.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("OpenRouter API key") },
        visualTransformation = PasswordVisualTransformation(),
    )
    // Unlike the Anthropic section, this Save button stays enabled with a blank field, so an empty
    // string can be passed on.
    Button(
        onClick = {
            PelmetraCredentials.saveOpenRouterKey(openRouterKey.value)
            savedNote.value = "Saved!"
        },
    ) { Text("Save") }
    // The flag checks only the "sk-or-" prefix of the unsaved text: "sk-or-x" counts, and a key
    // without that prefix does not.
    CredStatus(openRouterKey.value.startsWith("sk-or-"),
        "Used by the paste-to-testable extractor")
}
