/*
 * Serializable habit template that fills in defaults from its own fields. The default config
 * string comes from startingValue, or from a fixed string chosen by configType. The default
 * verification method is the first usable entry in verificationOptions, with a built-in video
 * method as the fallback.
 */
package com.jalletia.android.data

import kotlinx.serialization.Serializable

@Serializable
data class HabitTemplate(
    val id: String,
    val name: String,
    val icon: String,
    val color: String,
    val configPrompt: String,
    val configType: ConfigType,
    val verificationOptions: List<VerificationMethod>,
    val isCustom: Boolean = false,
    val startingValue: String? = null,
    val startingStepGoal: Int? = null,
    val fixedDailyMinutes: Int? = null,
    val habitDescription: String? = null
) {
    /**
     * Recomputed on every read: a non-null startingValue is returned unchanged, and the config
     * type is consulted only when it is null.
     */
    val defaultConfigValue: String
        get() = startingValue ?: when (configType) {
            ConfigType.TIME_PICKER -> "6:00 AM"
            ConfigType.NUMBER_ENTRY -> "1 day/week"
            ConfigType.DAILY_DURATION -> "10 min"
            // A null startingStepGoal gives "3000 steps in 30 min"; a goal of 5000 gives "5000
            // steps in 30 min".
            ConfigType.STEP_GOAL -> "${startingStepGoal ?: 3000} steps in 30 min"
            ConfigType.TEXT_ENTRY -> "Social media"
            ConfigType.SLEEP_SCHEDULE -> "22:30-07:00"
        }

    // Location is never picked as the default; step counting only when a step goal is set.
    val defaultVerificationMethod: VerificationMethod
        get() = verificationOptions.firstOrNull { method ->
            when (method.type) {
                VerificationType.LOCATION -> false
                // With a null step goal, a list holding only LOCATION and STEP_COUNT methods
                // yields the built-in video method.
                VerificationType.STEP_COUNT -> startingStepGoal != null
                else -> true
            }
        } ?: VerificationMethod("video", "Record a video", "video.fill", VerificationType.VIDEO)
}
