/*
 * Collects a new testable from voice, typed text, a picked photo and a screenshot, then hands it
 * to TestingViewModel. NewTestableSheet owns all pending state: the text, the bare file names of
 * pending audio, photo and screenshot, and whether the sheet is in typing mode. It also owns one
 * AudioRecorder bound to the composition's coroutine scope, while the private composables below
 * only draw and call back. Opening without startTyping starts the mic, so the recorder HUD shows
 * first, and cancelling it drops into typing mode. submit() settles the audio take, reads the
 * attached files, builds a Testable and passes it with the file bytes to addTodoItem before
 * dismissing.
 */
package com.pelmetra.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Screenshot
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelmetra.android.ScreenCapture
import com.pelmetra.android.PelmetraEnv
import com.pelmetra.android.audio.AudioRecorder
import com.pelmetra.android.audio.rememberMicGate
import com.pelmetra.android.data.MediaBlob
import com.pelmetra.android.model.Testable
import com.pelmetra.android.model.TestableFolder
import com.pelmetra.android.vm.TestingViewModel
import com.pelmetra.android.vm.isAudioName
import java.io.File
import java.util.UUID
import kotlinx.coroutines.launch

/** "New testable" sheet: the chat-style surface for capturing what to test: auto-recording voice
 *  memo, text field, mic/photo/screenshot attachments, and the recording HUD. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewTestableSheet(viewModel: TestingViewModel, onDismiss: () -> Unit, startTyping: Boolean = false) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so one recorder survives recomposition; it gets the sheet's composition scope,
    // which Compose cancels when the sheet leaves composition.
    val recorder = remember { AudioRecorder(context, scope) }
    val mic = rememberMicGate(recorder)
    // These two flows drive every branch below: isRecording picks between the HUD and the input
    // bar, and duration feeds the HUD clock.
    val isRecording by recorder.isRecording.collectAsStateWithLifecycle()
    val durationSec by recorder.duration.collectAsStateWithLifecycle()
    // Skipping the partial state makes the sheet open fully expanded, leaving room for the
    // keyboard and the input bar.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Auto-start recording on open, unless the sheet was opened in typing mode — then show the
    // text input instead of the recorder.
    var typing by remember { mutableStateOf(startTyping) }
    // The pending values hold bare file names, not paths; submit() resolves each one against the
    // audio directory first, then the images directory.
    var inputText by remember { mutableStateOf("") }
    var queueOnly by remember { mutableStateOf(false) }
    var pendingPhoto by remember { mutableStateOf<String?>(null) }
    var pendingAudio by remember { mutableStateOf<String?>(null) }
    var pendingScreenshot by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so this runs once each time the sheet enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { if (!startTyping) mic.start() }

    // The audio take is chosen in order. A live recording is stopped and its file wins over
    // pendingAudio. Otherwise the recorder's last file is used if it has one, and pendingAudio
    // only if it does not.
    fun submit() {
        var audio = pendingAudio
        if (recorder.isRecording.value) {
            recorder.stopRecording()
            audio = recorder.recordingFile.value?.name
        } else {
            audio = recorder.recordingFile.value?.name ?: audio
        }
        // Trimming makes whitespace-only text count as empty, matching the isNotBlank test behind
        // canSend.
        val text = inputText.trim()
        // If audio/photo/screenshot attached, bundle them; otherwise submit text alone.
        val imageNames = listOfNotNull(pendingPhoto, pendingScreenshot, audio)
        // With no text and no file name, nothing is sent and the sheet stays open, though a live
        // recording has already been stopped above.
        if (text.isNotEmpty() || imageNames.isNotEmpty()) {
            // Files are read inside the coroutine, and onDismiss() below runs right after the
            // launch without waiting for it.
            scope.launch {
                val blobs = imageNames.mapNotNull { name ->
                    // Check audio_dir first (voice notes), then images_dir (photos/screenshots).
                    val file = File(PelmetraEnv.audioDir, name)
                        .takeIf { it.exists() } ?: File(PelmetraEnv.imagesDir, name)
                    // A name found in neither directory is dropped by mapNotNull. Each kept file
                    // is read whole into memory.
                    if (file.exists()) MediaBlob(file.readBytes(), file.name) else null
                }
                // Only store image filenames in the backlog ref.
                val imgFilenames = blobs.map(MediaBlob::filename).filterNot { isAudioName(it) }
                // With text, the id is a slug plus a random suffix. With voice or attachments
                // only, it is "voice-" plus the first 8 UUID characters, and the description
                // becomes "Voice testable".
                val item = Testable(
                    id = if (text.isNotEmpty()) slugify(text) else "voice-${UUID.randomUUID().toString().take(8)}",
                    description = text.ifEmpty { "Voice testable" },
                    imageUrls = imgFilenames,
                    platform = "android",
                )
                // The item goes to the QUEUE folder when queueOnly is set and to AGENT otherwise,
                // with the blobs alongside.
                viewModel.addTodoItem(item, blobs,
                    if (queueOnly) TestableFolder.QUEUE else TestableFolder.AGENT)
            }
            onDismiss()
        }
    }

    /** Capture (or discard) a device screenshot into the attachment bar. Tapping again discards
     *  the pending screenshot. */
    fun toggleScreenshot() {
        // The name is copied to a local first, so the delete launched below still knows which file
        // to remove after the state has been cleared.
        val existing = pendingScreenshot
        // Clearing the state before the delete runs makes the chip disappear at once. runCatching
        // swallows any delete failure. The capture branch stores whatever captureToDisk returns,
        // which may be null.
        if (existing != null) {
            pendingScreenshot = null
            scope.launch { runCatching { File(PelmetraEnv.imagesDir, existing).delete() } }
        } else scope.launch { pendingScreenshot = ScreenCapture.captureToDisk(context) }
    }

    // A null uri means the user left the picker, so nothing changes. A new pick replaces any
    // earlier pendingPhoto, so only one photo is pending at a time.
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) scope.launch { pendingPhoto = pickVisualToImagesDir(context, uri) }
    }

    // Only swipe-away and outside taps come through here, and they discard the recording first.
    // submit() calls onDismiss directly and keeps the take.
    ModalBottomSheet(
        onDismissRequest = { recorder.discardRecording(); onDismiss() },
        sheetState = sheetState,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        Column(
            Modifier.fillMaxWidth().imePadding().navigationBarsPadding().padding(horizontal = 20.dp)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // This is voice mode: opened without startTyping, the mic starts, and isRecording is
            // true while typing is false. The early return shows only the HUD, with no guidance,
            // chips or input. Cancel discards the take and sets typing, so later recordings use
            // the typing-mode HUD further down.
            if (isRecording && !typing) {
                // Recorder HUD while recording in voice mode.
                val cancel = { recorder.discardRecording(); typing = true }
                RecorderHud(
                    duration = AudioRecorder.formatDuration(durationSec),
                    onStop = { submit() },
                    onCancel = cancel,
                    onScreenshot = { toggleScreenshot() },
                    hasScreenshot = pendingScreenshot != null,
                )
                return@Column
            }

            // Guidance bubble.
            GuidanceBubble()

            // mic.denied is read on each recomposition, so this note appears as soon as the gate
            // reports the microphone as off.
            if (mic.denied) {
                Text(
                    "Microphone access is off, so the mic can't record. Type your testable here, " +
                        "or allow the microphone in Settings.",
                    style = MaterialTheme.typography.bodySmall,
                    color = TkColors.agent,
                )
            }

            // Recording HUD while in typing mode.
            if (isRecording) {
                // In typing mode the close button keeps the take rather than discarding it:
                // recording stops and the file name becomes pendingAudio, which then shows as a
                // Voice note chip. In the attachment bar below, removing audio also discards the
                // recording, because submit() otherwise falls back to recorder.recordingFile.
                // Removing a photo only clears the name. Removing a screenshot goes through
                // toggleScreenshot, which deletes the file.
                val keepTake = {
                    recorder.stopRecording()
                    pendingAudio = recorder.recordingFile.value?.name
                }
                // Stop still calls submit(), so the take is sent together with any typed text and
                // attachments.
                RecorderHud(
                    duration = AudioRecorder.formatDuration(durationSec),
                    onStop = { submit() },
                    onCancel = keepTake,
                    onScreenshot = { toggleScreenshot() },
                    hasScreenshot = pendingScreenshot != null,
                )
            } else {
                // Attachment bar (if any).
                AttachmentChips(pendingAudio, pendingPhoto, pendingScreenshot,
                    onRemoveAudio = { recorder.discardRecording(); pendingAudio = null },
                    onRemovePhoto = { pendingPhoto = null },
                    onRemoveScreenshot = { toggleScreenshot() })

                // Input bar.
                ChatInputBar(
                    inputText = inputText,
                    onInput = { inputText = it },
                    onMic = { mic.start() },
                    onPhoto = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    onSend = { submit() },
                    canSend = inputText.isNotBlank() || pendingPhoto != null || pendingScreenshot != null || pendingAudio != null,
                )
            }
        }
    }
}

/** Slug from text + short uuid, for unique ids. */
private fun slugify(text: String): String {
    // Example: "Café login broke!" lowercases to "café login broke!". Each run of characters
    // outside a–z and 0–9 becomes "-", giving "caf-login-broke-". Trimming gives
    // "caf-login-broke", the result is cut to 40 characters, and a hyphen plus 4 UUID characters
    // is appended.
    val slug = text.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(40)
    // The slug is empty when the text has no ASCII letter or digit, such as "???". The id then
    // falls back to the same "voice-" form that submit() uses for text-free items.
    return if (slug.isEmpty()) "voice-${UUID.randomUUID().toString().take(8)}"
    else "$slug-${UUID.randomUUID().toString().take(4)}"
}

/**
 * Static header: an accent icon beside a title and a one-line hint, top-aligned so a wrapped hint
 * grows downward.
 */
@Composable
private fun GuidanceBubble() {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Icon(Icons.Filled.AutoAwesome, null, Modifier.size(28.dp).padding(top = 2.dp),
            tint = TkColors.accent)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("New testable", style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold)
            Text(
                "Tap the mic to record a voice note, attach a photo, or type a message, then send.",
                style = MaterialTheme.typography.bodySmall,
                color = Color.Gray,
            )
        }
    }
}

/** The recording strip: a red dot with the elapsed time, the screenshot toggle, cancel and stop (which sends). */
@Composable
private fun RecorderHud(
    duration: String,
    onStop: () -> Unit,
    onCancel: () -> Unit,
    onScreenshot: () -> Unit,
    hasScreenshot: Boolean,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(22.dp))
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.size(10.dp).background(TkColors.verdictFailed, CircleShape))
        // A weight of 1 gives the label all leftover width, which pushes the three buttons to the
        // right edge.
        Text("Recording $duration", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // The screenshot icon is tinted while a screenshot is attached; tapping again discards it.
        IconButton(onClick = onScreenshot) {
            Icon(Icons.Filled.Screenshot, "Screenshot", tint = if (hasScreenshot) TkColors.accent else Color.Gray)
        }
        IconButton(onClick = onCancel) { Icon(Icons.Filled.Close, "Cancel recording", tint = Color.Gray) }
        // Stop is tinted like the recording dot because the caller wires it to submit(), not to a
        // plain stop.
        IconButton(onClick = onStop) { Icon(Icons.Filled.Stop, "Stop and send", tint = TkColors.verdictFailed) }
    }
}

/**
 * Returns before emitting any layout node when nothing is pending, so the parent Column adds no
 * 16dp gap for an empty bar. Each chip appears only for its own non-null name.
 */
@Composable
private fun AttachmentChips(
    pendingAudio: String?,
    pendingPhoto: String?,
    pendingScreenshot: String?,
    onRemoveAudio: () -> Unit,
    onRemovePhoto: () -> Unit,
    onRemoveScreenshot: () -> Unit,
) {
    if (pendingAudio == null && pendingPhoto == null && pendingScreenshot == null) return
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        if (pendingAudio != null) {
            Chip("Voice note", Icons.Filled.GraphicEq, TkColors.agent, onRemoveAudio)
        }
        if (pendingPhoto != null) {
            Chip("Photo", Icons.Filled.Image, TkColors.verdictPassed, onRemovePhoto)
        }
        if (pendingScreenshot != null) {
            Chip("Screenshot", Icons.Filled.Screenshot, TkColors.accent, onRemoveScreenshot)
        }
    }
}

/**
 * The background is the chip colour at 12% alpha. Only the 16dp close icon is clickable, not the
 * whole pill.
 */
@Composable
private fun Chip(label: String, icon: ImageVector, color: Color, onRemove: () -> Unit) {
    Row(
        Modifier
            .background(color.copy(alpha = 0.12f), CircleShape)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icon, null, Modifier.size(14.dp), tint = color)
        Text(label, style = MaterialTheme.typography.labelMedium, color = color)
        Icon(Icons.Filled.Close, "Remove", Modifier.size(16.dp).clickable { onRemove() },
            tint = color.copy(alpha = 0.7f))
    }
}

/**
 * canSend controls both the send button's look and whether it accepts clicks. The caller computes
 * it from non-blank text or any pending file, in line with submit()'s trimmed-text check.
 */
@Composable
private fun ChatInputBar(
    inputText: String,
    onInput: (String) -> Unit,
    onMic: () -> Unit,
    onPhoto: () -> Unit,
    onSend: () -> Unit,
    canSend: Boolean,
) {
    // Bottom alignment keeps the send button level with the pill's bottom edge as the field grows
    // up to five lines.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Media buttons + text input in a pill.
        Row(
            Modifier
                .weight(1f)
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(22.dp))
                .border(0.5.dp, Color.Black.copy(alpha = 0.08f), RoundedCornerShape(22.dp))
                .padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(Icons.Filled.Mic, "Record",
                Modifier.size(26.dp).clickable { onMic() },
                tint = TkColors.accent)
            Icon(Icons.Filled.Image, "Photo",
                Modifier.size(26.dp).clickable { onPhoto() },
                tint = TkColors.accent)

            // The Box stacks the placeholder over the field at the same TopStart corner. It shows
            // only while the text is empty, so a single space hides it even though canSend stays
            // false.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                BasicTextField(
                    value = inputText,
                    onValueChange = onInput,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
                    maxLines = 5,
                    cursorBrush = SolidColor(TkColors.accent),
                )
                if (inputText.isEmpty()) {
                    Text("Message…", style = MaterialTheme.typography.bodyLarge, color = Color.Gray)
                }
            }
        }

        // Send button.
        Box(
            Modifier.size(36.dp).clip(CircleShape).then(
                if (canSend) Modifier.background(
                    Brush.linearGradient(listOf(Color(0xFF45A8FF), Color(0xFF0047D9)))
                )
                else Modifier.background(Color.Gray)
            ).clickable(enabled = canSend) { onSend() },
            contentAlignment = Alignment.Center,
        ) {
            // The icon stays white in both states; only the background switches between the blue
            // gradient and grey.
            Icon(Icons.Filled.ArrowUpward, "Send", Modifier.size(20.dp), tint = Color.White)
        }
    }
}
