package com.jalletia.android.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalletia.android.domain.RecordingTimerPlanner
import com.jalletia.android.ui.bhClick
import com.jalletia.android.ui.theme.Paper
import java.io.File
import kotlinx.datetime.Instant

// Record a proof video: the one-time consent, the timer switch with its suggested length, then the
// system camera records into a file of the app's, which RecorderViewModel.handleRecorded samples
// and queues for verification.

private val terracotta = Color(0xFFA66B5C)

@Composable
fun RecorderScreen(onBack: () -> Unit, vm: RecorderViewModel = hiltViewModel()) {
    val context = LocalContext.current
    var consented by remember { mutableStateOf(vm.consentAccepted()) }
    var timerOn by remember { mutableStateOf(vm.timerOn()) }
    val minutes = remember { vm.suggestedTimerMinutes() }
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Kept across the camera's round trip, which may recreate the activity.
    var moviePath by rememberSaveable { mutableStateOf<String?>(null) }
    var startedAtMs by rememberSaveable { mutableLongStateOf(0L) }

    val capture = rememberLauncherForActivityResult(
        object : ActivityResultContracts.CaptureVideo() {
            // With the timer on, the camera stops recording at the suggested length.
            override fun createIntent(context: Context, input: Uri) =
                super.createIntent(context, input).apply {
                    if (timerOn) putExtra(MediaStore.EXTRA_DURATION_LIMIT, minutes * 60)
                }
        },
    ) { recorded ->
        val movie = moviePath?.let(::File) ?: return@rememberLauncherForActivityResult
        moviePath = null
        if (!recorded) {
            movie.delete()
            return@rememberLauncherForActivityResult
        }
        working = true
        vm.handleRecorded(movie, Instant.fromEpochMilliseconds(startedAtMs)) { failure ->
            working = false
            error = failure
            if (failure == null) onBack()
        }
    }

    Column(
        Modifier.fillMaxSize().background(Paper.paper).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        TextButton(onClick = bhClick(onClick = onBack)) { Text("‹ Home", color = Paper.sproutGreen) }
        Text("Record", color = Paper.ink, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        if (!consented) {
            Text(
                "Your video is cut into still frames on this phone and then deleted. The frames are " +
                    "sent to the verification service, which checks which of your habits they show.",
                color = Paper.ink,
                fontSize = 16.sp,
            )
            Button(onClick = bhClick { vm.acceptConsent(); consented = true }) { Text("I agree") }
        } else {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Timer · ${RecordingTimerPlanner.durationText(minutes)}",
                    color = Paper.ink,
                    fontSize = 16.sp,
                    modifier = Modifier.weight(1f),
                )
                Switch(checked = timerOn, onCheckedChange = { timerOn = it; vm.setTimerOn(it) })
            }
            Button(
                onClick = bhClick {
                    error = null
                    val dir = File(context.cacheDir, "recordings").apply { mkdirs() }
                    val movie = File.createTempFile("proof", ".mp4", dir)
                    moviePath = movie.path
                    startedAtMs = System.currentTimeMillis()
                    capture.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", movie))
                },
                enabled = !working,
            ) { Text(if (working) "Saving…" else "Record video") }
        }
        error?.let { Text(it, color = terracotta, fontSize = 14.sp) }
    }
}
