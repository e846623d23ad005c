/*
 * Describes a tracked habit and derives its sleep window in minutes from bedtime and wake-time
 * strings.
 */
package com.jalletia.android.domain

import com.jalletia.android.activity.SleepGoalSummary
import com.jalletia.android.ui.components.HabitObjectKind
import kotlinx.datetime.Instant

data class PeriodHabit(
    val id: String,
    val name: String,
    val kind: HabitObjectKind,
    val startedTrackingAt: Instant? = null,
    val sleepBedtime: String? = null,
    val sleepWakeTime: String? = null
) {
    val sleepWindowMinutes: Int?
        get() {
            val bed = sleepBedtime ?: return null
            val wake = sleepWakeTime ?: return null
            // Either time missing, or a null from SleepGoalSummary, yields no window.
            val minutes = SleepGoalSummary.sleepDurationMinutes(bed, wake) ?: return null
            // A zero or negative duration also counts as no window, so no sleep label is shown.
            return if (minutes > 0) minutes else null
        }
}
