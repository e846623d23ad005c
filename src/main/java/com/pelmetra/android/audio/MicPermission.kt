package com.pelmetra.android.audio

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Microphone gate for voice intake: the gate asks for RECORD_AUDIO through the launcher,
 * and a grant starts the recording right away; a refusal is kept in the denied state.
 */
@Composable
fun rememberMicGate(recorder: AudioRecorder): MicGate {
    val context = LocalContext.current
    val denied = remember { mutableStateOf(false) }

    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            denied.value = !granted
            // Recording starts only from the grant callback, never when the request is made.
            if (granted) recorder.startRecording()
        }

    // Keyed on recorder, so a new recorder builds a new gate while the denied state and launcher
    // stay the same across recompositions.
    return remember(recorder) {
        MicGate(
            context,
            recorder,
            denied,
            { launcher.launch(Manifest.permission.RECORD_AUDIO) },
        )
    }
}
