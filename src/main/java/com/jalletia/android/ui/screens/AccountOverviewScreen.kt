/*
 * Draws the signed-in Account screen from the view model's state, using its email, busy flag and
 * error message. The dialog flags and the display name are kept locally with rememberSaveable. The
 * name is seeded once from vm.cachedName(), and each edit updates the local value and calls
 * vm.setName. Log Out and Delete Account open confirmation dialogs, and confirming one closes it,
 * blanks the local name and then calls signOut or deleteAccount. The private composables below
 * draw the profile card, the card surface and the three row-button styles, using Paper theme
 * colours plus the two local colours.
 */
package com.jalletia.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jalletia.android.ui.bhClick
import com.jalletia.android.ui.bhClickable
import com.jalletia.android.ui.theme.Paper

/**
 * Shared red for the log-out tint, the delete row, the busy spinner and the error text.
 */
private val alertRed = Color(0xFFB0392E)
/**
 * Used at full strength for the avatar letter and at 20% alpha for the circle behind it.
 */
private val avatarBlue = Color(0xFF007AFF)

/**
 * The signed-in Account tab. The profile card shows a letter avatar, the email
 * and an editable display name; below it the Log Out / Settings / About /
 * Delete Account stack, with confirmation dialogs for logging out and deleting.
 */
@Composable
fun AccountOverviewScreen(
    onSettings: () -> Unit = {},
    onAbout: () -> Unit = {},
    vm: AccountViewModel = hiltViewModel()
) {
    // Collected with lifecycle awareness, so updates are only gathered while the screen is at
    // least started.
    val state by vm.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps an open dialog open across configuration changes and saved-state
    // restoration.
    var confirmLogout by rememberSaveable { mutableStateOf(false) }
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    // The initializer runs only when there is no saved value, so later view-model changes to the
    // cached name never reach this field; from then on the local value is the source for the text
    // field.
    var name by rememberSaveable { mutableStateOf(vm.cachedName()) }

    // Modifier order matters: the padding comes after verticalScroll, so it lies inside the
    // scrolling content, and the two paddings add up to 16dp on three sides and 196dp at the
    // bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Paper.paper)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .padding(bottom = 180.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        Text(
            "Account",
            color = Paper.ink,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 24.dp)
        )

        // Example: "  ada " trims to "ada", takes "a" and becomes "A"; an empty or all-space name
        // gives "", which ifBlank turns into "?".
        val initial = name.trim().take(1).uppercase().ifBlank { "?" }
        // A null email is shown as an empty line rather than the text "null".
        val email = state.email.orEmpty()

        // The lambda writes the local name first so the field redraws at once, then passes the
        // same string to the view model on every keystroke.
        ProfileCard(
            initial = initial,
            email = email,
            name = name,
            onName = { name = it; vm.setName(it) }
        )

        // Log out — destructive red on a red tint.
        TintedButton(
            label = "Log Out",
            icon = Icons.Filled.Logout,
            onClick = { confirmLogout = true }
        )

        // Settings and About only forward to the caller's callbacks, and the defaults do nothing.
        NavCard("Settings", Icons.Filled.Settings, onSettings)
        NavCard("About", Icons.Filled.Info, onAbout)

        // While busy, the spinner takes the Delete Account row's place, so that row cannot be
        // tapped again until busy clears. The Log Out row stays active.
        if (state.busy) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = alertRed)
            }
        } else {
            // Plain destructive Delete Account (no card fill).
            PlainDestructiveButton(
                label = "Delete Account",
                icon = Icons.Filled.Delete,
                onClick = { confirmDelete = true }
            )
        }

        // The error text is shown only while state.error is non-null and sits below the last row.
        state.error?.let {
            Text(it, color = alertRed, fontSize = 14.sp)
        }
    }

    // The dialogs sit outside the Column, so they are not part of the scrolling content.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                TextButton(onClick = bhClick {
                    // The dialog flag is cleared and the name blanked before signOut, so the saved
                    // name does not linger in the field after leaving.
                    confirmLogout = false
                    name = ""
                    vm.signOut()
                }) { Text("Log Out") }
            },
            dismissButton = {
                TextButton(onClick = bhClick { confirmLogout = false }) { Text("Cancel") }
            },
            title = { Text("Log Out?") },
            text = { Text("Your Hour Card will stay saved in the cloud.") }
        )
    }

    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = bhClick {
                    // Same order as log out: close, blank the name, then call deleteAccount, whose
                    // progress appears through state.busy.
                    confirmDelete = false
                    name = ""
                    vm.deleteAccount()
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = bhClick { confirmDelete = false }) { Text("Cancel") }
            },
            title = { Text("Delete Account?") },
            text = { Text("Permanently deletes your Hour Card from the cloud and local storage. This cannot be undone.") }
        )
    }
}

/** Letter avatar, email and the editable display name. */
@Composable
private fun ProfileCard(initial: String, email: String, name: String, onName: (String) -> Unit) {
    // Card supplies the shadowed rounded surface; the Row and the name Column below stack
    // vertically inside it.
    Card {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // 56dp circle with a tinted fill behind the single-letter initial.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .background(avatarBlue.copy(alpha = 0.2f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    initial,
                    color = avatarBlue,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    "Your account",
                    color = Paper.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(email, color = Paper.soft, fontSize = 15.sp)
            }
        }
        Column(
            modifier = Modifier.padding(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                "Name",
                color = Paper.soft,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            // A controlled field: it shows only the name passed in, so if onName did not update
            // the caller's state, typed text would not appear.
            OutlinedTextField(
                value = name,
                onValueChange = onName,
                placeholder = { Text("Your name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Paper.ink,
                    unfocusedTextColor = Paper.ink,
                    cursorColor = Paper.sproutGreen,
                    focusedBorderColor = Paper.sproutGreen,
                    unfocusedBorderColor = Paper.faint
                )
            )
        }
    }
}

/** Paper surface with a soft shadow and rounded corners. */
@Composable
private fun Card(content: @Composable () -> Unit) {
    // shadow comes before background, so the shadow and the fill share the same 16dp rounded
    // shape, and the inner 16dp padding is added last.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(3.dp, RoundedCornerShape(16.dp), spotColor = Paper.shadowInk)
            .background(Paper.paper, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) { content() }
}

/** 12dp-rounded red-tinted row with red icon + label (log out). */
@Composable
private fun TintedButton(label: String, icon: ImageVector, onClick: () -> Unit) {
    // The tint is drawn before bhClickable, and the vertical padding comes after it, so the tinted
    // area and the tap target span the full row including the padding.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = Modifier
            .fillMaxWidth()
            .background(alertRed.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
            .bhClickable(onClick = onClick)
            .padding(vertical = 12.dp)
    ) {
        // The icon carries no description; the label next to it names the action.
        Icon(icon, contentDescription = null, tint = alertRed, modifier = Modifier.size(20.dp))
        Text(label, color = alertRed, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 8.dp))
    }
}

/** Plain red icon + label on the paper field (delete account). */
@Composable
private fun PlainDestructiveButton(label: String, icon: ImageVector, onClick: () -> Unit) {
    // Same layout as TintedButton but without the background, so only the red icon and label show
    // on the page colour.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = Modifier
            .fillMaxWidth()
            .bhClickable(onClick = onClick)
            .padding(vertical = 12.dp)
    ) {
        Icon(icon, contentDescription = null, tint = alertRed, modifier = Modifier.size(20.dp))
        Text(label, color = alertRed, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 8.dp))
    }
}

/** Padded paper row with a soft icon, label and trailing chevron. */
@Composable
private fun NavCard(label: String, icon: ImageVector, onClick: () -> Unit) {
    // The 12dp spacing separates the icon, label and chevron, and bhClickable covers the whole
    // padded row.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .fillMaxWidth()
            .background(Paper.paper, RoundedCornerShape(12.dp))
            .bhClickable(onClick = onClick)
            .padding(16.dp)
    ) {
        Icon(icon, contentDescription = null, tint = Paper.soft, modifier = Modifier.size(24.dp))
        // weight(1f) lets the label take the leftover width, pushing the chevron to the far end.
        Text(label, color = Paper.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Paper.faint,
            modifier = Modifier.size(18.dp))
    }
}
