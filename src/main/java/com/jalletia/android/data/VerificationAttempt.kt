/*
 * Describes one verification attempt as a serializable value: its time, method, source, success
 * flag, reason and optional string metadata, empty by default.
 */
package com.jalletia.android.data

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class VerificationAttempt(
    val id: String,
    val date: Instant,
    val methodType: VerificationType,
    val source: VerificationAttemptSource,
    val success: Boolean,
    val reason: String,
    val metadata: Map<String, String> = emptyMap(),
)
