/*
 * Keeps a list of verification jobs in a StateFlow that is mirrored to a JSON file, and grades
 * each pending job's stored frames through the shared client. Every state change goes through
 * update, which swaps the job by id and rewrites the whole file. enqueue and retry change the
 * list, persist it, then launch a drain. Drains wait on a mutex and walk a snapshot of pending
 * jobs. A verified job whose verdict names a habit is passed to the habit repository with the
 * verdict's reasoning, the recording time and the duration.
 */
package com.jalletia.android.data.verification

import android.content.Context
import com.jalletia.android.data.AuthRepository
import com.jalletia.android.data.HabitRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Persists verification jobs to a JSON file and drains pending ones against the backend,
 * one at a time, on a supervisor scope. [drainNow] can be called at any time to start a drain.
 */
class VerificationJobQueue(
    context: Context,
    private val client: SharedVerificationClient,
    private val habits: HabitRepository,
    private val auth: AuthRepository,
    private val json: Json
) {
    private val queueFile = File(context.filesDir, "verification_jobs.json")
    private val framesRoot = File(context.filesDir, "video_verification_frames")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val drainLock = Mutex()
    /**
     * Only non-transient failures count toward this limit. With 6, the failure that moves
     * attemptCount from 5 to 6 marks the job FAILED, and drains skip any job at or above the
     * limit.
     */
    private val maxServerAttempts = 6
    private val transientRetryDelayMs = 30_000L
    /**
     * Set while a delayed drain is waiting, so that further transient failures during the pause
     * don't launch another timer.
     */
    private var retryScheduled = false

    /**
     * loadJobs runs during construction and reads queueFile, so queueFile must stay declared above
     * this line.
     */
    private val _jobs = MutableStateFlow(loadJobs())
    val jobs: StateFlow<List<VerificationJob>> = _jobs.asStateFlow()

    /**
     * Each job's frames sit in a subdirectory named by its id, and process resolves frameFilenames
     * inside it.
     */
    fun framesDir(jobId: String): File = File(framesRoot, jobId)

    fun enqueue(job: VerificationJob) {
        _jobs.update { it + job }
        persist()
        drainNow()
    }

    /** Run [process] over any pending jobs. Safe to call repeatedly. */
    fun drainNow() {
        scope.launch {
            drainLock.withLock {
                // The snapshot is taken once the lock is held. A job enqueued mid-drain is picked
                // up by the drain its own enqueue launched, which waits on this lock.
                val pending = _jobs.value.filter {
                    it.status == JobStatus.PENDING && it.attemptCount < maxServerAttempts
                }
                for (job in pending) {
                    process(job)
                }
            }
        }
    }

    private suspend fun process(job: VerificationJob) {
        // Marking UPLOADING before grading means a process killed mid-grade is restored to PENDING
        // by loadJobs.
        update(job.copy(status = JobStatus.UPLOADING))
        val frameFiles = job.frameFilenames
            .map { File(framesDir(job.id), it) }
            .filter { it.exists() }
        // Missing frames fail the job at once, without counting an attempt.
        if (frameFiles.isEmpty()) {
            update(job.copy(status = JobStatus.FAILED, lastError = "Frames missing"))
            return
        }
        try {
            val verdict = client.grade(frameFiles, job.candidates)
            update(job.copy(status = JobStatus.VERIFIED, verdict = verdict, lastError = null))
            verdict.matchedHabitId?.let { habitId ->
                habits.applyClassification(
                    habitId,
                    verdict.reasoning,
                    job.recordedAt,
                    job.recordingSeconds
                )
            }
        } catch (e: SharedVerificationClient.GradeException) {
            if (e.transient) {
                // Transient failures leave attemptCount unchanged, so they never reach FAILED and
                // are retried on every later drain; one such drain is scheduled after a pause.
                update(job.copy(status = JobStatus.PENDING, lastError = e.message))
                if (!retryScheduled) {
                    retryScheduled = true
                    scope.launch { delay(transientRetryDelayMs); retryScheduled = false; drainNow() }
                }
            } else {
                // attemptCount 4 becomes 5, which is below 6, so the job stays PENDING.
                // attemptCount 5 becomes 6 and the job turns FAILED.
                val nextAttempt = job.attemptCount + 1
                val nextStatus =
                    if (nextAttempt >= maxServerAttempts) JobStatus.FAILED else JobStatus.PENDING
                update(
                    job.copy(
                        status = nextStatus,
                        lastError = e.message,
                        attemptCount = nextAttempt
                    )
                )
            }
        }
    }

    /**
     * Resetting attemptCount to 0 gives a FAILED job the full number of server attempts again. An
     * unknown id leaves the list unchanged but still persists and drains.
     */
    fun retry(jobId: String) {
        _jobs.update { jobs -> jobs.map {
            if (it.id == jobId) it.copy(status = JobStatus.PENDING, lastError = null, attemptCount = 0) else it
        } }
        persist()
        drainNow()
    }

    /**
     * If no job has this id, the list is unchanged but is still written.
     */
    private fun update(updated: VerificationJob) {
        _jobs.update { jobs -> jobs.map {
            if (it.id == updated.id) updated else it
        } }
        persist()
    }

    private fun loadJobs(): List<VerificationJob> {
        // A missing or unparsable file starts an empty queue. A job left UPLOADING by a process
        // that died is pending again.
        return runCatching {
            json.decodeFromString(
                ListSerializer(VerificationJob.serializer()),
                queueFile.readText()
            )
        }.getOrDefault(emptyList())
            .map { if (it.status == JobStatus.UPLOADING) it.copy(status = JobStatus.PENDING) else it }
    }

    /**
     * Synchronized so writes from drain coroutines and caller threads don't interleave on the
     * file. Each write serializes _jobs.value as it is at that moment, and a failed write is
     * dropped silently.
     */
    @Synchronized
    private fun persist() {
        runCatching {
            queueFile.writeText(
                json.encodeToString(
                    ListSerializer(VerificationJob.serializer()),
                    _jobs.value
                )
            )
        }
    }
}
