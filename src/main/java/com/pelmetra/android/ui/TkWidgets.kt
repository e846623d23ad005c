/*
 * Holds shared input and button widgets and a byte-count formatter. TkSecureField is TkTextField
 * with a password keyboard and masking, and TkButton takes its colour from TkColors.accent.
 * formatBytes keeps dividing by 1024 until the value drops below 1024 or reaches TB.
 */
package com.pelmetra.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import java.util.Locale

/** A single-line text field labelled [label], full width. */
@Composable
fun TkTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

/** [TkTextField] for tokens and keys: the text is masked. */
@Composable
fun TkSecureField(value: String, onValueChange: (String) -> Unit, label: String) =
    TkTextField(value, onValueChange, label, KeyboardType.Password, PasswordVisualTransformation())

/** The kit's filled button, in its accent colour. */
@Composable
fun TkButton(text: String, onClick: () -> Unit) {
    Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = TkColors.accent)) { Text(text) }
}

/** A byte count for people: "512 B", "1.5 KB", "3.2 MB". */
fun Long.formatBytes(): String {
    // Counts below 1024 are shown whole, with no decimal, so 512 gives "512 B".
    if (this < 1024) return "$this B"
    var value = this / 1024.0
    var unit = 0
    val units = listOf("KB", "MB", "GB", "TB")
    // The loop stops at TB, so larger counts show as thousands of TB. 1536 skips the loop and
    // gives "1.5 KB", while 3355443 loops once, from 3276.8, and gives "3.2 MB".
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    // Locale.US keeps "." as the decimal mark whatever the device's locale.
    return String.format(Locale.US, "%.1f %s", value, units[unit])
}
