/*
 * Holds one serializable record of whether a commitment was hit on a given day, with both
 * timestamps encoded as ISO-8601 strings.
 */
package com.jalletia.android.data

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Only verifiedVia has a default, so it may be missing when decoding and becomes null; every other
 * field is required.
 */
@Serializable
data class DailyHabitLog(
    val id: String,
    val commitmentId: String,
    @Serializable(with = InstantIso8601Serializer::class) val date: Instant,
    val hit: Boolean,
    val verifiedVia: String? = null,
    @Serializable(with = InstantIso8601Serializer::class) val createdAt: Instant,
)
