/*
 * Serializable record of one video verification run: its start and end times, timed readings and
 * optional summary.
 */
package com.jalletia.android.data

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class VideoVerificationSession(
    val id: String,
    val startedAt: Instant,
    val endedAt: Instant,
    val readings: List<TimedReading>,
    val summary: String? = null,
)
