package com.pelmetra.android.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import com.pelmetra.android.PelmetraEnv
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Voice-note recorder: AAC in an .m4a file in [PelmetraEnv.audioDir], on [MediaRecorder]. The
 * elapsed seconds tick on [scope] while recording.
 */
class AudioRecorder(private val context: Context, private val scope: CoroutineScope) {
    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    private val _duration = MutableStateFlow(0)
    /** Seconds recorded so far in the current take. */
    val duration: StateFlow<Int> = _duration.asStateFlow()

    private val _recordingFile = MutableStateFlow<File?>(null)
    /** The current or last take's file; null after a discard. */
    val recordingFile: StateFlow<File?> = _recordingFile.asStateFlow()

    private var recorder: MediaRecorder? = null
    private var ticker: Job? = null

    /** Starts a new take; does nothing while one is running or when the microphone can't be opened. */
    fun startRecording() {
        if (recorder != null) return
        val file = File(PelmetraEnv.audioDir, "voice-${UUID.randomUUID()}.m4a")
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(file.absolutePath)
            r.prepare()
            r.start()
        } catch (e: Exception) {
            r.release()
            file.delete()
            return
        }
        recorder = r
        _recordingFile.value = file
        _duration.value = 0
        _isRecording.value = true
        ticker = scope.launch {
            while (true) {
                delay(1000)
                _duration.value += 1
            }
        }
    }

    /** Ends the take and keeps its file in [recordingFile]. */
    fun stopRecording() {
        val r = recorder ?: return
        recorder = null
        ticker?.cancel()
        _isRecording.value = false
        // stop() throws when no audio was captured yet; the take is then empty.
        runCatching { r.stop() }
        r.release()
    }

    /** Ends the take, if any, and deletes its file. */
    fun discardRecording() {
        stopRecording()
        _recordingFile.value?.delete()
        _recordingFile.value = null
    }

    companion object {
        /** "m:ss", e.g. 75 gives "1:15". */
        fun formatDuration(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)
    }
}
