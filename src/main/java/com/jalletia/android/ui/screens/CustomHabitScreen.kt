/*
 * Lets the user compose a custom habit and hands it to the view model. Name, description, icon and
 * color live in saveable Compose state. The swatch and icon grids write into that state, and the
 * Create button reads all four to build a HabitTemplate, passes it to vm.addHabit and then calls
 * onDone. Cancel calls onDone without saving anything.
 */
package com.jalletia.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalletia.android.data.ConfigType
import com.jalletia.android.data.HabitTemplate
import com.jalletia.android.data.VerificationMethod
import com.jalletia.android.data.VerificationType
import com.jalletia.android.ui.BHHaptics
import com.jalletia.android.ui.bhClick
import com.jalletia.android.ui.bhClickable
import com.jalletia.android.ui.theme.Paper

/**
 * Hex color strings, parsed with android.graphics.Color.parseColor each time a swatch is drawn;
 * the selected string itself is stored on the template, and the first entry is the default.
 */
private val swatches = listOf("#879C73", "#7E96A8", "#BE8B5D", "#6FA096", "#8B6F4E", "#A9A290", "#5C6B58", "#C2A36B")
/**
 * Icon ids stored on the template; symbolGlyph maps each to an on-screen glyph, and the first
 * entry is the default selection.
 */
private val icons = listOf("star.fill", "heart.fill", "bolt.fill", "flame.fill", "drop.fill", "leaf.fill", "book.fill", "pencil", "music.note", "paintbrush.fill", "figure.walk", "moon.fill")

@Composable
fun CustomHabitScreen(onDone: () -> Unit, vm: HabitsViewModel = hiltViewModel()) {
    // rememberSaveable keeps the typed values across activity recreation, so a rotation does not
    // clear the form.
    var name by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    var icon by rememberSaveable { mutableStateOf(icons.first()) }
    var color by rememberSaveable { mutableStateOf(swatches.first()) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Paper.paper)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        TextButton(onClick = bhClick { onDone() }) { Text("Cancel", color = Paper.soft) }
        Text("Create Custom Habit", color = Paper.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)

        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Name") },
            singleLine = true,
        )
        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Description") },
        )

        Text("Color", color = Paper.soft, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            swatches.forEach { swatch ->
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .background(Color(android.graphics.Color.parseColor(swatch)), CircleShape)
                        .then(if (color == swatch) Modifier.border(3.dp, Paper.ink, CircleShape) else Modifier)
                        .bhClickable(BHHaptics.Feel.Select) { color = swatch },
                )
            }
        }

        Text("Icon", color = Paper.soft, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // With twelve icons, chunked(6) yields two rows of six; a thirteenth icon would start a
        // third row holding one.
        icons.chunked(6).forEach { rowIcons ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                rowIcons.forEach { symbolId ->
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .background(if (icon == symbolId) Paper.sproutGreen.copy(alpha = 0.25f) else Paper.raised, RoundedCornerShape(10.dp))
                            .bhClickable(BHHaptics.Feel.Select) { icon = symbolId },
                        contentAlignment = Alignment.Center,
                    ) {
                        // An id missing from symbolGlyph still renders, as a bullet.
                        Text(symbolGlyph(symbolId), fontSize = 18.sp)
                    }
                }
            }
        }

        Button(
            onClick = bhClick {
                vm.addHabit(
                    HabitTemplate(
                        id = "custom-" + name.lowercase().replace(' ', '-'),
                        name = name.trim(),
                        icon = icon,
                        color = color,
                        configPrompt = "What counts as completing this habit?",
                        configType = ConfigType.TEXT_ENTRY,
                        verificationOptions = listOf(
                            VerificationMethod(id = "video", name = "Record a video", icon = "video.fill", type = VerificationType.VIDEO),
                        ),
                        isCustom = true,
                        habitDescription = description.trim().ifEmpty { null },
                    ),
                )
                // Runs right after addHabit in the same click, so the screen is left as soon as
                // the habit is handed off.
                onDone()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = name.isNotBlank(),
        ) { Text("Create") }
    }
}

/**
 * Maps each id in icons to a display glyph and falls back to a bullet for any other string.
 */
private fun symbolGlyph(symbolId: String): String = when (symbolId) {
    "star.fill" -> "★"
    "heart.fill" -> "♥"
    "bolt.fill" -> "⚡"
    "flame.fill" -> "🔥"
    "drop.fill" -> "💧"
    "leaf.fill" -> "🍃"
    "book.fill" -> "📖"
    "pencil" -> "✏️"
    "music.note" -> "♪"
    "paintbrush.fill" -> "🖌"
    "figure.walk" -> "🚶"
    "moon.fill" -> "🌙"
    else -> "•"
}
