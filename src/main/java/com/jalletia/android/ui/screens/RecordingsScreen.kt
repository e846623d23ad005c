/*
 * Shows the verification queue as a scrolling list of recording cards, newest first.
 * RecordingsScreen reads the queue's jobs flow. For each job it passes a card the job, that job's
 * frames directory from the queue, and a retry callback that calls back into the queue by id. Each
 * card shows the local time, lets the user scrub through saved frames with a slider whose position
 * is kept per job, and colours the status line by outcome. Failed jobs also show their last error
 * and a retry control.
 */
package com.jalletia.android.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jalletia.android.data.verification.JobStatus
import com.jalletia.android.data.verification.VerificationJob
import com.jalletia.android.ui.bhClick
import com.jalletia.android.ui.bhClickable
import com.jalletia.android.ui.theme.Paper
import java.io.File
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

// Verification history — the recording queue: timestamp, captured frames with a scrub slider,
// verdict, and a manual retry button on failure.

private val terracotta = Color(0xFFA66B5C)

@Composable
fun RecordingsScreen(onBack: () -> Unit, vm: RecordingsViewModel = hiltViewModel()) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // list updates only while the screen is visible.
    val jobs by vm.queue.jobs.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize().background(Paper.paper)) {
        TextButton(onClick = bhClick(onClick = onBack)) { Text("‹ Home", color = Paper.sproutGreen) }
        Text(
            "Recordings",
            color = Paper.ink,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 20.dp),
        )
        if (jobs.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                Text("No recordings yet.", color = Paper.soft, modifier = Modifier.padding(20.dp))
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 200.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The sort runs on every recomposition. Keying items by id keeps each card's
                // remembered scrub position and frame list with its own job when the order
                // changes.
                items(jobs.sortedByDescending { it.recordedAt }, key = { it.id }) { job ->
                    RecordingCard(job, vm.queue.framesDir(job.id), onRetry = { vm.queue.retry(job.id) })
                }
            }
        }
    }
}

@Composable
private fun RecordingCard(job: VerificationJob, framesDir: File, onRetry: () -> Unit) {
    val tz = TimeZone.currentSystemDefault()
    val time = job.recordedAt.toLocalDateTime(tz)
    // The slider position is keyed by job.id so a card never takes another job's position, and
    // rememberSaveable keeps it across configuration changes.
    val scrub = rememberSaveable(job.id) { mutableFloatStateOf(0f) }
    Column(
        Modifier.fillMaxWidth().background(Paper.raised, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The format gives hour:minute, month/day, then length, with the hour unpadded. For
        // example, 9:05 on March 4 with a 12-second recording shows "9:05 · 3/4 · 12s".
        Text(
            "%d:%02d · %d/%d · %ds".format(
                time.hour,
                time.minute,
                time.date.monthNumber,
                time.date.dayOfMonth,
                job.recordingSeconds,
            ),
            color = Paper.soft,
            fontSize = 13.sp,
        )

        // Names whose files are missing are dropped. The list is built once per job id, so frames
        // written later are not picked up while this card stays composed.
        val frames =
            remember(job.id) {
                job.frameFilenames.map { File(framesDir, it) }.filter { it.exists() }
            }
        if (frames.isNotEmpty()) {
            // The slider's 0 to 1 range maps linearly onto frame indices. With 5 frames, 0.6 gives
            // 0.6 × 4 = 2.4, which truncates to index 2, and 1.0 gives index 4. With one frame the
            // product is always 0.
            val idx = (scrub.floatValue * (frames.size - 1)).toInt().coerceIn(0, frames.size - 1)
            // The decoded bitmap is cached per file path. decodeFile returns null for an
            // undecodable file, and then no image is drawn but the slider still appears.
            val bmp = remember(frames[idx].path) { BitmapFactory.decodeFile(frames[idx].path) }
            bmp?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(12.dp)),
                )
            }
            // With only one frame the slider is hidden, so scrub stays at 0 and index 0 is shown.
            if (frames.size > 1) {
                Slider(
                    value = scrub.floatValue,
                    onValueChange = { scrub.floatValue = it },
                    modifier = Modifier.height(24.dp),
                )
            }
        }

        val statusColor =
            when (job.status) {
                // A verified job with no matched habit gets the same muted colour as pending
                // states, and only a match gets green.
                JobStatus.VERIFIED -> if (job.verdict?.matchedHabitId != null) Paper.sproutGreen else Paper.soft
                JobStatus.FAILED -> terracotta
                else -> Paper.soft
            }
        Text(job.statusSummary, color = statusColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        job.verdict?.reasoning?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = Paper.soft, fontSize = 13.sp)
        }
        // lastError is shown only for failed jobs, even if a job in another state still carries
        // one.
        job.lastError?.takeIf { job.status == JobStatus.FAILED }?.let {
            Text(it, color = terracotta, fontSize = 12.sp)
        }
        // The tap runs onRetry, which the screen binds to queue.retry with this job's id.
        if (job.status == JobStatus.FAILED) {
            Text(
                "Retry verification",
                color = Paper.sproutGreen,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.bhClickable(onClick = onRetry),
            )
        }
    }
}
