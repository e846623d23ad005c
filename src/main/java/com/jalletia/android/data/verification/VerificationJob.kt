/*
 * Holds one recording session's verification job as serializable data, with instants written as
 * ISO-8601 text, and derives a display status string from its status, verdict and attempt count.
 */
package com.jalletia.android.data.verification

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * A verification job for one recording session.
 */
@Serializable
data class VerificationJob(
    val id: String,
    val userId: String,
    @Serializable(with = InstantIso8601Serializer::class)
    val recordedAt: Instant,
    @Serializable(with = InstantIso8601Serializer::class)
    val endedAt: Instant? = null,
    val candidates: List<VerificationCandidate>,
    val frameFilenames: List<String>,
    val status: JobStatus = JobStatus.PENDING,
    val verdict: VerificationVerdict? = null,
    val lastError: String? = null,
    val attemptCount: Int = 0,
) {
    /** Derived from recordedAt and endedAt; 0 while the recording has no end. */
    val recordingSeconds: Long
        get() = endedAt?.let { (it - recordedAt).inWholeSeconds } ?: 0L

    /**
     * Branches are checked top to bottom, so status cases win over attemptCount.
     */
    val statusSummary: String
        get() = when {
            // A non-null matchedHabitId also proves verdict is non-null.
            status == JobStatus.VERIFIED && verdict?.matchedHabitId != null -> verdict.activityLabel
            status == JobStatus.VERIFIED -> "No habit matched"
            status == JobStatus.FAILED -> "Couldn't interpret — tap to retry"
            status == JobStatus.UPLOADING -> "Interpreting…"
            // Only statuses other than VERIFIED, FAILED and UPLOADING reach here, such as PENDING.
            attemptCount > 0 -> "Waiting to interpret (retrying)"
            else -> "Recorded · waiting to interpret"
        }
}
