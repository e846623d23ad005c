package com.jalletia.android.data.verification

import kotlinx.serialization.Serializable

/**
 * Decoding fails if activityLabel or reasoning is absent; a missing matchedHabitId becomes null.
 */
@Serializable
data class VerificationVerdict(
    /** Matching habit, or null if the activity matches none. */
    val matchedHabitId: String? = null,
    /** Short label about WHAT the user did, regardless of match. */
    val activityLabel: String,
    /** Explanation of the verdict. */
    val reasoning: String,
)
