package com.jalletia.android.activity

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.max

/**
 * Edge math shared by everything that compares a measured sleep edge to a
 * goal time. Deltas are minute-precision.
 */
object SleepGoalSummary {
    /** Half-width of the goal band: inside ±15 min counts as on time. */
    const val ON_GOAL_TOLERANCE_MINUTES = 15

    /**
     * The signed gap from [goal] to [actualMillis] in minutes (positive =
     * late, negative = early), or null when [goal] is empty/malformed.
     * The delta wraps to ±12h, so a bedtime goal of 11:00 PM matches 12:15
     * AM (75 minutes late) rather than 22.75 hours early.
     */
    fun signedDeltaMinutes(
        goal: String,
        actualMillis: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Int? {
        val goalMinutes = SleepAdherence.minutesSinceMidnight(goal) ?: return null
        val actual: ZonedDateTime = Instant.ofEpochMilli(actualMillis).atZone(zone)
        // Seconds are dropped, so 23:14:59 counts as 23:14.
        val actualMinutes = actual.hour * 60 + actual.minute
        var delta = actualMinutes - goalMinutes
        // Wraps the raw difference into [-720, 720]. Goal 23:00 (1380) and actual 00:15 (15) give
        // -1365, then +1440 = 75 minutes late.
        while (delta > 720) delta -= 1440
        // A gap of exactly 12 hours is not wrapped further, so +720 stays late and -720 stays
        // early.
        while (delta < -720) delta += 1440
        return delta
    }

    /** Names the edge a signed delta implies, with the on-time band applied. */
    fun edge(deltaMinutes: Int): Edge =
        when {
            // The band is inclusive: ±15 is on goal, while 16 is late.
            kotlin.math.abs(deltaMinutes) <= ON_GOAL_TOLERANCE_MINUTES -> Edge.OnGoal
            // Early stores a positive magnitude, so both variants carry minutes ≥ 16.
            deltaMinutes > 0 -> Edge.Late(deltaMinutes)
            else -> Edge.Early(-deltaMinutes)
        }

    sealed interface Edge {
        val isOnGoal: Boolean get() = this is OnGoal

        data object OnGoal : Edge
        data class Late(val minutes: Int) : Edge
        data class Early(val minutes: Int) : Edge
    }

    /** "12m too late" — the offset wording used next to a measured edge. */
    fun offsetPhrase(edge: Edge): String =
        when (edge) {
            is Edge.OnGoal -> "On time"
            is Edge.Late -> "${shortDuration(edge.minutes)} too late"
            is Edge.Early -> "${shortDuration(edge.minutes)} too early"
        }

    /** "42 min late" — the drift wording (minutes, or hours once the drift
     * reaches an hour: "1.5 hrs early", "2 hrs late"). */
    fun driftPhrase(edge: Edge): String =
        when (edge) {
            is Edge.OnGoal -> "On time"
            is Edge.Late -> "${driftAmount(edge.minutes)} late"
            is Edge.Early -> "${driftAmount(edge.minutes)} early"
        }

    /** The unsigned drift magnitude as a full phrase: "42 min" under an
     * hour, "2 hrs"/"1.5 hrs" at an hour or more — one decimal place,
     * rounded half-up. */
    fun driftAmount(minutes: Int): String {
        val m = max(0, minutes)
        if (m < 60) return "$m min"
        // Integer half-up rounding to tenths of an hour: 90 min gives 930/60 = 15, shown as "1.5
        // hrs", and 63 min gives 660/60 = 11, shown as "1.1 hrs".
        val tenth = (m * 10 + 30) / 60 // hours × 10, half-up
        val whole = tenth / 10
        val frac = tenth % 10
        val num = if (frac == 0) "$whole" else "$whole.$frac"
        // The singular is used only when the rounded value is exactly 1.0, which covers 60–62
        // minutes.
        return "$num ${if (tenth == 10) "hr" else "hrs"}"
    }

    /** "12m" / "2h" / "1h 30m" — compact durations. */
    fun shortDuration(minutes: Int): String {
        // Negative input renders as "0m".
        val total = max(0, minutes)
        val h = total / 60
        val m = total % 60
        return when {
            h == 0 -> "${m}m"
            m == 0 -> "${h}h"
            else -> "${h}h ${m}m"
        }
    }

    /**
     * Whole intended sleep duration in minutes, bedtime → wake time.
     * Clock times have no date, so equal times read as the full 24h night,
     * never 0. Null when either input is malformed.
     */
    fun sleepDurationMinutes(bedtime: String, wakeTime: String): Int? {
        val bed = SleepAdherence.minutesSinceMidnight(bedtime) ?: return null
        val wake = SleepAdherence.minutesSinceMidnight(wakeTime) ?: return null
        // Both values lie in [0, 1440), so adding 1440 keeps the remainder non-negative. Bed 23:00
        // and wake 07:00 give (420 - 1380 + 1440) % 1440 = 480.
        val forward = (wake - bed + 1440) % 1440
        return if (forward == 0) 1440 else forward
    }
}
