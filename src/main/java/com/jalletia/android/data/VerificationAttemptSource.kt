/*
 * Lists the sources a verification attempt can come from, including cancelled and unsupported
 * outcomes.
 */
package com.jalletia.android.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class VerificationAttemptSource {
    /**
     * Each constant is serialized under its SerialName text rather than its Kotlin name, so a
     * constant can be renamed without changing its serialized form.
     */
    @SerialName("photoCapture") PHOTO_CAPTURE,
    @SerialName("photoAI") PHOTO_AI,
    @SerialName("location") LOCATION,
    @SerialName("stepCount") STEP_COUNT,
    @SerialName("screenTime") SCREEN_TIME,
    @SerialName("unsupported") UNSUPPORTED,
    @SerialName("cancelled") CANCELLED,
    @SerialName("videoAI") VIDEO_AI,
    @SerialName("journalEntry") JOURNAL_ENTRY,
}
