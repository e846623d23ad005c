package com.jalletia.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalletia.android.ui.bhClick
import com.jalletia.android.ui.theme.Paper

/**
 * A confirmation that only lets [onConfirm] through once [phrase] has been typed; [keepLabel]
 * and a tap outside dismiss it.
 */
@Composable
fun PhraseConfirmDialog(
    title: String,
    message: String,
    phrase: String,
    confirmLabel: String,
    keepLabel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    var typed by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = bhClick(onClick = onConfirm), enabled = typed.trim() == phrase) {
                Text(confirmLabel)
            }
        },
        dismissButton = { TextButton(onClick = bhClick(onClick = onDismiss)) { Text(keepLabel) } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(message)
                Text("Type \"$phrase\" to confirm.", color = Paper.soft)
                OutlinedTextField(
                    value = typed,
                    onValueChange = { typed = it },
                    placeholder = { Text(phrase) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}
