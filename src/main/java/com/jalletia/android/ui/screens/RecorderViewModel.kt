/*
 * Keeps recorder settings in a private "recorder" SharedPreferences file and turns a finished
 * recording into a queued verification job. handleRecorded launches on viewModelScope and does the
 * sampling, movie deletion and enqueueing on the IO dispatcher. It then passes onDone either null
 * or an error message. Candidates come from current habits that have an id. Frames are sampled
 * into the queue's directory for a freshly generated job id before the job itself exists.
 */
package com.jalletia.android.ui.screens

import android.content.Context
import android.content.SharedPreferences

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalletia.android.data.AuthRepository
import com.jalletia.android.data.HabitRepository
import com.jalletia.android.data.UserHabit
import com.jalletia.android.data.verification.FrameSampler
import com.jalletia.android.data.verification.VerificationCandidate
import com.jalletia.android.data.verification.VerificationJob
import com.jalletia.android.data.verification.VerificationJobQueue
import com.jalletia.android.data.verification.videoVerificationDescription
import com.jalletia.android.domain.RecordingTimerPlanner

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File
import java.util.UUID

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

@HiltViewModel
class RecorderViewModel @Inject constructor(
    @ApplicationContext context: Context,
    private val queue: VerificationJobQueue,
    private val habits: HabitRepository,
    private val auth: AuthRepository
) : ViewModel() {
    /**
     * The consent flag and the timer flag share this one file; apply() updates the in-memory copy
     * at once, so a read straight after a write sees the new value.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("recorder", Context.MODE_PRIVATE)

    /**
     * False until acceptConsent has been called; nothing shown here clears it again.
     */
    fun consentAccepted(): Boolean = prefs.getBoolean("videoVerification.consentAccepted", false)

    fun acceptConsent() {
        prefs.edit().putBoolean("videoVerification.consentAccepted", true).apply()
    }

    /**
     * Defaults to true, so the timer counts as on until setTimerOn(false) is stored.
     */
    fun timerOn(): Boolean = prefs.getBoolean("recorder.timerOn", true)

    fun setTimerOn(on: Boolean) {
        prefs.edit().putBoolean("recorder.timerOn", on).apply()
    }

    /** Current habit list. */
    fun currentHabits(): List<UserHabit> = habits.habits.value

    /** Default timer length in minutes, as planned for the current habits. */
    fun suggestedTimerMinutes(): Int = RecordingTimerPlanner.defaultDuration(currentHabits()).minutes

    /**
     * Samples frames from the recorded movie, deletes the movie and queues a verification job.
     *
     * Passes a human-readable error message to [onDone], or null on success.
     */
    fun handleRecorded(movie: File, startedAt: Instant, onDone: (error: String?) -> Unit) {
        viewModelScope.launch {
            // The block's value is the error text, or null when a job was queued.
            val error = withContext(Dispatchers.IO) {
                try {
                    // The id is made first because it names the frames directory FrameSampler
                    // writes into, and the job reuses it.
                    val jobId = UUID.randomUUID().toString()
                    // Habits with a null id are dropped; for example, three habits with one null
                    // id give two candidates.
                    val candidates = habits.habits.value.mapNotNull { h ->
                        val id = h.id ?: return@mapNotNull null
                        VerificationCandidate(id, h.templateName, h.videoVerificationDescription)
                    }
                    val frames = FrameSampler.sample(movie, queue.framesDir(jobId))
                    // The movie is removed as soon as sampling returns, whatever the outcome; only
                    // the sampled frames are kept.
                    movie.delete()
                    // With no job to own them, the sampled frames go too.
                    if (candidates.isEmpty() || frames.isEmpty()) queue.framesDir(jobId).deleteRecursively()
                    // Missing candidates are checked before missing frames, so with both empty the
                    // user is asked to add a habit.
                    when {
                        candidates.isEmpty() -> "Add a habit before recording — there's nothing to interpret this against."
                        frames.isEmpty() -> "Recording failed — please try again."
                        else -> {
                            // endedAt is read here, after sampling, so the span from recordedAt
                            // also includes processing time.
                            queue.enqueue(
                                VerificationJob(
                                    id = jobId,
                                    userId = auth.currentUserId(),
                                    recordedAt = startedAt,
                                    endedAt = Clock.System.now(),
                                    candidates = candidates,
                                    frameFilenames = frames
                                )
                            )
                            null
                        }
                    }
                } catch (t: Throwable) {
                    // A throw from any step, sampling or enqueueing included, still removes the
                    // movie.
                    movie.delete()
                    // The exception's own message is shown if it has one; the generic retry text
                    // is used only when it is null.
                    t.message ?: "Recording failed — please try again."
                }
            }
            // Runs after withContext returns, back on viewModelScope's main dispatcher, so the
            // callback may touch UI state.
            onDone(error)
        }
    }
}
