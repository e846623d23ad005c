/*
 * Kinds of verification; each is serialized under its SerialName string, not the Kotlin constant
 * name.
 */
package com.jalletia.android.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class VerificationType {
    /**
     * Renaming a constant keeps its serialized form unchanged.
     */
    @SerialName("photo")
    PHOTO,

    @SerialName("stepCount")
    STEP_COUNT,

    @SerialName("location")
    LOCATION,

    @SerialName("health")
    HEALTH,

    @SerialName("screenTime")
    SCREEN_TIME,

    @SerialName("manual")
    MANUAL,

    @SerialName("video")
    VIDEO,

    @SerialName("activity")
    ACTIVITY,

    @SerialName("journal")
    JOURNAL,
    ;
}
