/*
 * Shows one testable full screen and collects the tester's verdict on it. The screen draws the
 * item's title, numbered steps, images, voice note and result history, then a notes field, a photo
 * picker and Pass and Fail buttons. Both buttons call finish, which passes the trimmed notes and
 * the photo entry to onComplete and then closes through onDismiss. Each image loads through the
 * view model's downloadMedia and decodes off the main thread, and the voice note prefers a local
 * file in audioDir over a download.
 */
package com.pelmetra.android.ui

import android.graphics.BitmapFactory
import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelmetra.android.PelmetraEnv
import com.pelmetra.android.model.ResultEntry
import com.pelmetra.android.vm.TestableItem
import com.pelmetra.android.vm.TestingViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One testable over the panel: its title, steps, media and past results, then the tester's notes,
 * an optional photo and Pass / Fail, handed to [onComplete] as (passed, notes, media file names).
 * With [readOnly] the item's own text is shown for reading; the tester adds only the verdict.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TestableDetailView(
    viewModel: TestingViewModel,
    item: TestableItem,
    readOnly: Boolean,
    onComplete: (passed: Boolean, notes: String, media: List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition, which
    // also cancels a voice-note download that is still running.
    val scope = rememberCoroutineScope()
    // Keyed on stableId, so opening another item starts with empty notes, while the same item
    // keeps its text across recompositions.
    var notes by remember(item.stableId) { mutableStateOf("") }
    // savePendingPhoto copies the picked image into imagesDir, where the verdict's media is read from.
    val photo = remember(item.stableId) { mutableStateOf<String?>(null) }
    // A cancelled picker delivers null, which leaves any earlier photo in place.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) savePendingPhoto(context, uri, photo)
    }
    // onComplete runs before onDismiss. listOfNotNull gives an empty media list when no photo is
    // attached, so notes "  ok " with no photo give (passed, "ok", []).
    fun finish(passed: Boolean) {
        onComplete(passed, notes.trim(), listOfNotNull(photo.value))
        onDismiss()
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Scaffold(topBar = {
            TopAppBar(
                title = { Text(item.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = onDismiss) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } },
            )
        }) { inner ->
            Column(
                Modifier.padding(inner).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(item.title, style = MaterialTheme.typography.titleMedium)
                if (item.testInstructions.isNotEmpty()) {
                    // Steps are numbered from 1 in list order.
                    Section("Steps") { item.testInstructions.forEachIndexed { i, step -> Text("${i + 1}. $step") } }
                }
                // Report images come before agent images, and a path found in both lists is shown
                // twice.
                val images = item.reportImagePaths + item.agentImagePaths
                // The section also appears when the item has only a voice note and no images.
                if (images.isNotEmpty() || item.audioFilename != null) {
                    Section("Media") {
                        images.forEach { MediaImage(viewModel, it) }
                        if (item.audioFilename != null) {
                            // Each tap starts a separate playback and does not stop one that is
                            // already playing.
                            TextButton(onClick = { scope.launch { playVoiceNote(viewModel, item) } }) {
                                Icon(Icons.Filled.PlayArrow, null)
                                Text("Play voice note")
                            }
                        }
                    }
                }
                if (item.results.isNotEmpty()) {
                    Section("History") {
                        // Each entry gives two lines: its summary and its at text. A test result
                        // with null notes reads as its wire value followed by ": ".
                        item.results.forEach { r ->
                            val line = when (r) {
                                is ResultEntry.TestResult -> "${r.result.wire}: ${r.notes.orEmpty()}"
                                is ResultEntry.AgentAction -> "agent: ${r.summary}"
                            }
                            Text(line, style = MaterialTheme.typography.bodySmall)
                            Text(r.at, color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                // Notes are stored as typed; trimming happens only in finish.
                OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = { Text("Notes") }, minLines = 3)
                TextButton(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                    Icon(Icons.Filled.Image, null)
                    // The label shows whether a photo entry is set, and picking again replaces the
                    // entry.
                    Text(if (photo.value == null) "Attach photo" else "Photo attached")
                }
                // Weight 1 on each button gives the two equal widths.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button({ finish(true) }, Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = TkColors.verdictPassed)) { Text("Pass") }
                    Button({ finish(false) }, Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = TkColors.verdictFailed)) { Text("Fail") }
                }
            }
        }
    }
}

/** An image of the testable, fetched through the view model; its name until it has loaded. */
@Composable
private fun MediaImage(viewModel: TestingViewModel, path: String) {
    // Restarts when path changes. The value stays null while loading, and also when downloadMedia
    // returns null or the file doesn't decode, so the name keeps showing.
    val bitmap by produceState<ImageBitmap?>(null, path) {
        val file = viewModel.downloadMedia(path)
        // Decoding runs on the IO dispatcher, which keeps the bitmap work off the main thread.
        value = withContext(Dispatchers.IO) { file?.let { BitmapFactory.decodeFile(it.path) } }?.asImageBitmap()
    }
    // The last path segment serves as both the content description and the placeholder, so
    // "a/b/shot.png" gives "shot.png".
    bitmap?.let { Image(it, path.substringAfterLast('/'), Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth) }
        ?: Text(path.substringAfterLast('/'), color = Color.Gray, style = MaterialTheme.typography.labelSmall)
}

/** Plays the item's voice note: the local recording while it is still queued, else the downloaded one. */
private suspend fun playVoiceNote(viewModel: TestingViewModel, item: TestableItem) {
    // A local file counts only if it still exists in audioDir.
    val local = item.audioFilename?.let { File(PelmetraEnv.audioDir, it) }?.takeIf { it.exists() }
    // Falls back to downloading audioUrl; when neither is available, nothing plays.
    val file = local ?: item.audioUrl?.let { viewModel.downloadMedia(it) } ?: return
    // Any failure while setting up the player is swallowed, so a bad file plays nothing.
    runCatching {
        MediaPlayer().apply {
            // The player releases itself when playback ends, and nothing else keeps a reference to
            // it.
            setOnCompletionListener { it.release() }
            setDataSource(file.path)
            // prepare() blocks until the source is ready, so start runs only after that.
            prepare()
            start()
        }
    }
}
