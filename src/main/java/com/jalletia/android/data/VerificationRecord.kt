/*
 * Serializable result of one verification attempt: task text, verdict, AI response and optional
 * image name.
 */
package com.jalletia.android.data

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Timestamp uses the ISO-8601 string form; id and imageFileName may be omitted.
 */
@Serializable
data class VerificationRecord(
    val id: String? = null,
    @Serializable(with = InstantIso8601Serializer::class)
    val timestamp: Instant,
    val taskDescription: String,
    val isVerified: Boolean,
    val aiResponse: String,
    val imageFileName: String? = null,
)
