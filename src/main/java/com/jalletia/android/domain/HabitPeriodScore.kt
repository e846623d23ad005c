/*
 * Scores one habit over a period and derives a completion fraction, done and missed flags, and
 * display text. When average filter coverage is set, it replaces the day-count ratio. isUnknown
 * makes most getters report zero, not missed, or "No data".
 */
package com.jalletia.android.domain

data class HabitPeriodScore(
    val habit: PeriodHabit,
    val daysHeld: Int,
    val daysEligible: Int,
    val daysInPeriod: Int,
    val avgFilterOffSeconds: Double? = null,
    val avgFilterCoverage: Double? = null,
    val isUnknown: Boolean = false,
    val nightDrift: String? = null
) {
    val fraction: Double
        get() {
            if (isUnknown) return 0.0
            // Coverage wins over day counts, so coverage 0.4 with 7 of 7 days held gives 0.4.
            avgFilterCoverage?.let { return it }
            if (daysEligible <= 0) return 0.0
            return daysHeld.toDouble() / daysEligible
        }

    /**
     * Exactly half counts as done, so 2 of 4 days (0.5) is done.
     */
    val done: Boolean get() = fraction >= 0.5

    val wasMissed: Boolean
        get() {
            if (isUnknown) return false
            // Coverage of 0.999 or more is not missed, so 0.9995 passes.
            avgFilterCoverage?.let { return it < 0.999 }
            return daysEligible > 0 && daysHeld < daysEligible
        }

    val dayCountLabel: String?
        get() = when {
            daysInPeriod <= 0 -> null
            isUnknown -> "No data"
            else -> "$daysHeld of $daysEligible"
        }

    val filterOffLabel: String?
        get() {
            val average = avgFilterOffSeconds ?: return null
            return if (average < 1) "Never off" else "Off ${compactDurationText(average)}"
        }

    val sleepWindowLabel: String?
        get() {
            val minutes = habit.sleepWindowMinutes ?: return null
            val hours = minutes / 60
            val remainder = minutes % 60
            // For example, 450 minutes gives "7h 30m" and 45 minutes gives "45m".
            return when {
                hours == 0 -> "${remainder}m"
                remainder == 0 -> "${hours}h"
                else -> "${hours}h ${remainder}m"
            }
        }

    /**
     * The first non-null wins: night drift, then filter-off, then sleep window, then a status
     * fallback.
     */
    val todayDetailLabel: String
        get() = nightDrift
            ?: filterOffLabel
            ?: sleepWindowLabel
            ?: if (isUnknown) "No data" else if (daysHeld > 0) "Done" else "0 min"

    val caption: String
        get() {
            if (isUnknown) return "No data"
            avgFilterOffSeconds?.let {
                if (it < 1) return "filter never off"
                val duration = compactDurationText(it)
                return if (daysInPeriod == 1) "filter off $duration" else "filter off $duration a day"
            }
            // The unit follows the eligible count, giving "1 of 1 day" or "2 of 3 days".
            return "$daysHeld of $daysEligible day${if (daysEligible == 1) "" else "s"}"
        }
}
