package com.jalletia.android.data

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * One description read off a verification video at a moment of the recording.
 */
@Serializable
data class TimedReading(
    val at: Instant,
    val text: String,
)
