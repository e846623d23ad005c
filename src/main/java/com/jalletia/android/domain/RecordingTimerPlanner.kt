/*
 * Suggests a manual recording timer length from the user's habits, falling back to 30 minutes with
 * no habit name, and builds the picker's minute choices. It also formats minutes as hour and
 * minute text.
 */
package com.jalletia.android.domain

import com.jalletia.android.data.UserHabit

/**
 * Pure helpers for Daily Recording's manual timer defaults and stable duration picker.
 */
object RecordingTimerPlanner {
    const val FALLBACK_MINUTES = 30

    val presetMinutes: List<Int> = listOf(1, 2, 3, 5, 10, 15, 20, 25, 30, 45, 60, 90)

    fun defaultDuration(habits: List<UserHabit>): RecordingTimerSuggestion {
        // First unfinished, non-sleep habit with a positive daily duration wins.
        for (habit in habits) {
            if (habit.sleepSchedule != null || habit.isCompletedToday) continue
            val minutes = habit.dailyDurationMinutes ?: continue
            if (minutes > 0) return RecordingTimerSuggestion(minutes = minutes, habitName = habit.templateName)
        }
        return RecordingTimerSuggestion(minutes = FALLBACK_MINUTES, habitName = null)
    }

    /**
     * The current value is floored at 1 and merged into the presets, so it always appears as a
     * choice. For example, 7 lands between 5 and 10.
     */
    fun durationOptions(current: Int): List<Int> =
        (presetMinutes + current.coerceAtLeast(1)).distinct().sorted()

    fun durationText(minutes: Int): String {
        val safe = minutes.coerceAtLeast(1)
        val hours = safe / 60
        val mins = safe % 60
        return when {
            hours == 0 -> "$mins min"
            // Examples: 90 gives "1 hr 30 min", 120 gives "2 hr", and values below 1 show as "1
            // min".
            mins == 0 -> if (hours == 1) "1 hr" else "$hours hr"
            else -> "$hours hr $mins min"
        }
    }
}
