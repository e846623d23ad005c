/*
 * Models one user habit as a serializable value that holds its goal text in configValue, a primary
 * verification method with an optional list of methods, and daily progress such as the streak and
 * step count. The derived properties only read these fields. withVerificationMethods returns a
 * copy in which the primary method and the list stay in step.
 */
package com.jalletia.android.data

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class UserHabit(
    val id: String? = null,
    val templateName: String,
    val icon: String,
    val color: String,
    val configValue: String,
    val verificationMethod: VerificationMethod,
    val verificationMethods: List<VerificationMethod> = emptyList(),
    val stepGoal: Int? = null,
    val location: HabitLocation? = null,
    val screenTimeConfig: ScreenTimeConfig? = null,
    val isCompletedToday: Boolean = false,
    val streak: Int = 0,
    val lastCompletedDate: Instant? = null,
    val todayStepCount: Int? = null,
    val verificationAttempts: List<VerificationAttempt>? = null,
    val meditationMinutes: Int? = null,
    val meditationTimeOfDay: String? = null,
    val verificationDescription: String? = null,
    val createdAt: Instant? = null
) {
    /** Daily duration in minutes: meditationMinutes, else parsed from the goal text, else null. */
    val dailyDurationMinutes: Int?
        get() = meditationMinutes ?: minutesFromGoalText(configValue)

    /** Required meditation minutes per day, with a safe default when not configured. */
    val requiredMeditationMinutes: Int
        get() = meditationMinutes ?: 10

    /**
     * An empty list falls back to the single verificationMethod, so callers always get at least
     * one entry.
     */
    val effectiveVerificationMethods: List<VerificationMethod>
        get() = if (verificationMethods.isEmpty()) listOf(verificationMethod) else verificationMethods

    fun usesVerificationType(type: VerificationType): Boolean =
        effectiveVerificationMethods.any { it.type == type }

    fun withVerificationMethods(methods: List<VerificationMethod>): UserHabit {
        // Keeps the first method of each type, so the types [GPS, GPS, STEPS] become [GPS, STEPS].
        val cleaned = methods.distinctBy { it.type }
        // Empty input keeps the current primary method as the only list entry instead of clearing
        // it.
        if (cleaned.isEmpty()) return copy(verificationMethods = listOf(verificationMethod))
        return copy(
            verificationMethod = cleaned.first(),
            verificationMethods = cleaned
        )
    }

    /** For an activity habit whose goal is two canonical times joined by "-", the (bedtime, wake) pair. */
    val sleepSchedule: Pair<String, String>?
        get() {
            if (verificationMethod.type != VerificationType.ACTIVITY) return null
            // With limit = 2, only the first "-" splits the text, so any later "-" stays inside
            // the wake part.
            val parts = configValue.split("-", limit = 2)
            if (parts.size != 2) return null
            val bedtime = parts[0]
            val wake = parts[1]
            // Both halves must pass isCanonicalTime, otherwise the whole schedule is null.
            if (!isCanonicalTime(bedtime) || !isCanonicalTime(wake)) return null
            return bedtime to wake
        }
}
