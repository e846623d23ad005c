/*
 * Holds one habit row for a friend, decoded from snake_case serialized fields, plus a derived
 * tracking start time.
 */
package com.jalletia.android.data

import com.jalletia.android.filter.FilterAccountFeed
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and template_name are required when decoding; every other missing field takes its
 * default.
 */
@Serializable
data class FriendHabitRow(
    val id: String,
    @SerialName("template_name") val templateName: String,
    val icon: String = "",
    val color: String = "",
    @SerialName("is_completed_today") val isCompletedToday: Boolean = false,
    val streak: Int = 0,
    @SerialName("config_value") val configValue: String = "",
    @SerialName("created_at") val createdAt: String? = null,
) {
    /**
     * Recomputed on each read: parses createdAt, reads the parsed value as epoch seconds, and
     * yields null whenever parseTimestamp returns null.
     */
    val startedTrackingAt: Instant?
        get() = FilterAccountFeed.parseTimestamp(createdAt)?.toLong()?.let { Instant.fromEpochSeconds(it) }
}
