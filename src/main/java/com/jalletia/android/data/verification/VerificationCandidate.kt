package com.jalletia.android.data.verification

import kotlinx.serialization.Serializable

/**
 * One of the user's habits a recording is graded against: its id, name and what the video must
 * show. Stored with the job, so a retry grades against the same habits.
 */
@Serializable
data class VerificationCandidate(
    val id: String,
    val name: String,
    val description: String,
)
