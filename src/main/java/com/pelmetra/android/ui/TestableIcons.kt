/*
 * Turns icon names into Material ImageVectors. forName matches a fixed set of dot-separated symbol
 * names, and forFolder picks one icon per TestableFolder. The two work independently, and neither
 * calls the other or keeps any state.
 */
package com.pelmetra.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.ArrowCircleLeft
import androidx.compose.material.icons.filled.ArrowCircleRight
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.ui.graphics.vector.ImageVector
import com.pelmetra.android.model.TestableFolder

/** Maps SF Symbol names to their Material icon counterparts. */
object TestableIcons {
    /**
     * Matching is exact, case-sensitive string equality. Several names share one icon, as with the
     * photo, mic and checkmark variants. Any unlisted name, including a differently cased one,
     * falls back to the Science icon. "flask" maps to that same icon, so an unknown name cannot be
     * told apart from flask by its icon.
     */
    fun forName(name: String): ImageVector = when (name) {
        "checkmark.circle" -> Icons.Filled.CheckCircle
        "checkmark.circle.fill" -> Icons.Filled.CheckCircle
        "xmark.circle.fill" -> Icons.Filled.Cancel
        "wrench.and.screwdriver.fill" -> Icons.Filled.Build
        "tray" -> Icons.Filled.Inbox
        "cpu" -> Icons.Filled.Memory
        "person" -> Icons.Filled.Person
        "trash" -> Icons.Filled.Delete
        "clock" -> Icons.Filled.Schedule
        "flask", "flask.fill" -> Icons.Filled.Science
        "arrowshape.turn.up.right.fill" -> Icons.Filled.Reply
        "arrow.uturn.left.circle" -> Icons.AutoMirrored.Filled.Undo
        "waveform" -> Icons.Filled.GraphicEq
        "arrow.left.circle" -> Icons.Filled.ArrowCircleLeft
        "arrow.right.circle" -> Icons.Filled.ArrowCircleRight
        "shippingbox.fill" -> Icons.Filled.Inventory2
        "fork.knife.circle" -> Icons.Filled.RestaurantMenu
        "sparkles" -> Icons.Filled.AutoAwesome
        "photo.fill" -> Icons.Filled.Image
        "photo" -> Icons.Filled.Image
        "mic.circle.fill" -> Icons.Filled.Mic
        "mic" -> Icons.Filled.Mic
        "mic.badge.plus" -> Icons.Filled.Mic
        "mic.fill" -> Icons.Filled.Mic
        "robot" -> Icons.Filled.SmartToy
        "person.fill" -> Icons.Filled.Person
        else -> Icons.Filled.Science
    }

    /**
     * The when covers TestableFolder exhaustively with no else branch, so any new folder value
     * must get an icon here before the code compiles. These icons match what forName returns for
     * "tray", "cpu", "person" and "checkmark.circle".
     */
    fun forFolder(folder: TestableFolder): ImageVector = when (folder) {
        TestableFolder.QUEUE -> Icons.Filled.Inbox
        TestableFolder.AGENT -> Icons.Filled.Memory
        TestableFolder.HUMAN -> Icons.Filled.Person
        TestableFolder.DONE -> Icons.Filled.CheckCircle
    }
}
