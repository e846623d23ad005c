package com.pelmetra.android.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

/**
 * Starts [recorder] when RECORD_AUDIO is granted, otherwise asks for it through [request]
 * (see [rememberMicGate]); [denied] tells whether the last request was refused.
 */
class MicGate(
    private val context: Context,
    private val recorder: AudioRecorder,
    private val deniedState: MutableState<Boolean>,
    private val request: () -> Unit,
) {
    val denied: Boolean get() = deniedState.value

    fun start() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            recorder.startRecording()
        } else {
            request()
        }
    }
}
