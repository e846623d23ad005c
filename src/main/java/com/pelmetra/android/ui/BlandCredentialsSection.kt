/*
 * Renders the Bland AI key and outbound-number inputs inside a caller's column, backed by
 * MutableState that the caller owns and can also read. Typing only changes that state. Save writes
 * both values to PelmetraCredentials under fixed keys and posts a note through savedNote, while
 * Remove blanks both the fields and the stored entries. The status line below reflects the fields
 * as currently typed, not what was last saved.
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

/** Bland AI API key and outbound phone number. Both are needed for the
 *  Call command to count as configured. */
class BlandCredentialsSection(
    private val blandKey: MutableState<String>,
    private val blandPhone: MutableState<String>,
    private val savedNote: MutableState<String?>,
) {
    /**
     * Declared as a ColumnScope extension so the fields, button row and status stack in the
     * caller's Column.
     */
    @Composable
    fun ColumnScope.invoke() {
        OutlinedTextField(
            value = blandKey.value, onValueChange = { blandKey.value = it },
            label = { Text("Bland AI API Key") },
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = blandPhone.value, onValueChange = { blandPhone.value = it },
            label = { Text("Outbound number (Twilio “From”)") },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(onClick = {
                PelmetraCredentials.set("bland_api_key", blandKey.value)
                PelmetraCredentials.set("bland_phone_number", blandPhone.value)
                savedNote.value = "Saved!"
            }) { Text("Save") }
            // Remove appears once either field has text, so key "abc" with an empty phone still
            // shows it.
            if (blandKey.value.isNotBlank() || blandPhone.value.isNotBlank()) {
                TextButton(onClick = {
                    blandKey.value = ""
                    blandPhone.value = ""
                    PelmetraCredentials.set("bland_api_key", "")
                    PelmetraCredentials.set("bland_phone_number", "")
                }) { Text("Remove") }
            }
        }
        // Counts as configured only when both fields are non-blank, so the same key with an empty
        // phone reports not ok.
        CredStatus(
            ok = blandKey.value.isNotBlank() && blandPhone.value.isNotBlank(),
            hint = "Used by the Call command",
        )
    }
}
