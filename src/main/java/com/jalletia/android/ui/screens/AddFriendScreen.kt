/*
 * Shows a screen where the user types an email, looks up the matching user through the view
 * model's service, and then adds that profile as a friend. Remembered local state drives the
 * display. The typed email, the busy flag, the found profile, the status message and the added
 * flag decide what is drawn. Editing the email clears every earlier result. The add button only
 * appears after a lookup returns a non-null profile. A successful add shows a green message, waits
 * 800 ms, then calls onDone.
 */
package com.jalletia.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalletia.android.data.PartnerProfile
import com.jalletia.android.ui.bhClick
import com.jalletia.android.ui.theme.Paper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Add Friend by email. Looks the user up, then adds them as a friend.
 */
@Composable
fun AddFriendScreen(onDone: () -> Unit, vm: AddFriendViewModel = hiltViewModel()) {
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    // While true, this disables both buttons, so only one lookup or add request runs at a time.
    var working by remember { mutableStateOf(false) }
    var found by remember { mutableStateOf<PartnerProfile?>(null) }
    // A null value hides the message line entirely. Its colour depends on didAdd.
    var status by remember { mutableStateOf<String?>(null) }
    var didAdd by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .background(Paper.paper)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        TextButton(onClick = bhClick { onDone() }) { Text(text = "←", color = Paper.ink, fontSize = 18.sp) }
        Text("Add Friend", color = Paper.ink, fontSize = 34.sp, fontWeight = FontWeight.Bold)

        // Each keystroke resets found, status and didAdd, so a profile or message from an earlier
        // email never stays on screen next to new text.
        OutlinedTextField(
            value = email,
            onValueChange = { email = it; found = null; status = null; didAdd = false },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )

        Button(
            onClick = bhClick {
                working = true
                scope.launch {
                    val query = email.trim()
                    runCatching { vm.service.lookupUser(query) }
                        .onSuccess { result ->
                            // A result for an email edited since the lookup began is not shown.
                            if (email.trim() != query) return@onSuccess
                            found = result
                            // A null result means no match, so found stays null and the add button
                            // is not shown.
                            if (result == null) status = "No JalleTia user found with that email."
                        }
                        .onFailure { error -> status = "Lookup failed: ${error.message}" }
                    // This runs after success, failure or the early return for a stale result, so
                    // the buttons are always re-enabled.
                    working = false
                }
            },
            enabled = email.isNotBlank() && !working
        ) {
            if (working) CircularProgressIndicator(Modifier.padding(2.dp)) else Text("Find user")
        }

        // Copying the delegated state into a local val lets the null check smart-cast partner for
        // the row and the add call.
        val partner = found
        if (partner != null) {
            Row(
                Modifier.fillMaxWidth()
                    .background(Paper.raised, RoundedCornerShape(16.dp))
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(partner.username, color = Paper.ink, fontSize = 16.sp, modifier = Modifier.weight(1f))
                Text("✓", color = Paper.sproutGreen, fontSize = 18.sp)
            }
            Button(
                onClick = bhClick {
                    working = true
                    scope.launch {
                        // If there is no current email, an empty string is passed to addFriend.
                        runCatching { vm.service.addFriend(partner, vm.auth.currentEmail() ?: "") }
                            .onSuccess {
                                didAdd = true; status = "Added ${partner.username}."
                                // The pause keeps the success message visible before onDone leaves
                                // the screen.
                                delay(800)
                                onDone()
                            }
                            .onFailure { error -> status = "Couldn't add: ${error.message}" }
                        working = false
                    }
                },
                enabled = !working
            ) { Text("Add friend") }
        }

        status?.let {
            // The text is green only after a successful add. Not-found and failure messages use
            // the red colour.
            Text(
                it,
                color = if (didAdd) Paper.sproutGreen else Color(0xFFB0392E),
                fontSize = 14.sp
            )
        }
    }
}
