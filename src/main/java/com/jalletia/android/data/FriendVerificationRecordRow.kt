/*
 * Serializable verification record with a timestamp, an optional habit id, and a verified flag
 * that defaults to false when absent.
 */
package com.jalletia.android.data

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FriendVerificationRecordRow(
    val id: String,
    @SerialName("habit_id") val habitId: String? = null,
    val timestamp: Instant,
    @SerialName("is_verified") val isVerified: Boolean = false,
)
