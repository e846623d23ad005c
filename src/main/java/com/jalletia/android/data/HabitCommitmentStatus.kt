/*
 * The states a habit commitment can be in, each serialized as a lowercase string.
 */
package com.jalletia.android.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class HabitCommitmentStatus {
    @SerialName("active")
    ACTIVE,

    @SerialName("settled")
    SETTLED,

    @SerialName("cancelled")
    CANCELLED,
}
