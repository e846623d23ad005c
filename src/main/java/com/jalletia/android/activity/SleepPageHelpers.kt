package com.jalletia.android.activity

import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs

/**
 * Portable core of the sleep page state: edge detection reads,
 * snap-and-cross-clamp arithmetic, and the carousel's day range. Pure
 * functions over plain values.
 */
object SleepPageHelpers {

    /** How far back the night-detail carousel reaches. */
    const val DAYS_BACK = 30

    /** Tomorrow too. */
    const val DAYS_FORWARD = 1

    /**
     * The carousel's date range, oldest first: [daysBack] days before
     * [today] through [daysForward] days after it. Negative counts are
     * treated as 0.
     */
    fun days(
        today: LocalDate,
        daysBack: Int = DAYS_BACK,
        daysForward: Int = DAYS_FORWARD,
    ): List<LocalDate> {
        val back = daysBack.coerceAtLeast(0)
        val forward = daysForward.coerceAtLeast(0)
        // minusDays with a negative offset reaches forward. With the defaults this yields 32
        // dates, from today-30 up to tomorrow.
        return (-forward..back).reversed().map { today.minusDays(it.toLong()) }
    }

    /**
     * The night-summary measured-edge data: each recorded edge's gap to
     * its goal plus the moments for display. Null when neither edge was
     * recorded.
     */
    fun nightEdges(
        fellAsleepAtMillis: Long?,
        wokeUpAtMillis: Long?,
        bedtime: String,
        wakeTime: String,
        zone: ZoneId = ZoneId.systemDefault(),
    ): NightEdgesRead? {
        // If only one moment is present, a read is still returned, and the missing edge is null.
        if (fellAsleepAtMillis == null && wokeUpAtMillis == null) return null
        // The edge is also null when the goal string is malformed, even though the moment is still
        // passed through.
        val bedEdge =
            fellAsleepAtMillis
                ?.let { SleepGoalSummary.signedDeltaMinutes(bedtime, it, zone) }
                ?.let(SleepGoalSummary::edge)
        val wakeEdge =
            wokeUpAtMillis
                ?.let { SleepGoalSummary.signedDeltaMinutes(wakeTime, it, zone) }
                ?.let(SleepGoalSummary::edge)
        return NightEdgesRead(
            fellAsleepAtMillis = fellAsleepAtMillis,
            wokeUpAtMillis = wokeUpAtMillis,
            bedEdge = bedEdge,
            wakeEdge = wakeEdge,
        )
    }

    /**
     * Whether a night's edges are degenerate — a wake the same as or
     * before its bed.
     */
    fun isWakeBeforeOrAtBed(wakeMillis: Long?, bedMillis: Long?): Boolean =
        wakeMillis != null && bedMillis != null && wakeMillis <= bedMillis

    /** Snap a time-of-day hour to the 5-minute grid. */
    fun snapToFiveMinutes(hour: Double): Double = Math.round(hour * 12) / 12.0

    /** Wrap a time-of-day hour into [0, 24). */
    fun wrapHour(hour: Double): Double {
        // Kotlin's % keeps the dividend's sign, so -1.5 gives -1.5, which is then shifted to 22.5.
        val m = hour % 24.0
        return if (m < 0.0) m + 24.0 else m
    }

    /**
     * Clamp [proposed] so its circular distance from [other] is at least
     * [minGap] hours, pushing it to the gap on the side it fell on. Outside
     * the gap the value is only wrapped.
     */
    fun clampAway(proposed: Double, other: Double, minGap: Double): Double {
        // The difference is normalized to [-12, 12]. For example, proposed 23.5 and other 0.5 give
        // 23, which becomes -1.
        var delta = (proposed - other) % 24.0
        if (delta > 12.0) delta -= 24.0
        if (delta < -12.0) delta += 24.0
        // A distance of exactly minGap is allowed, because the check is strict.
        return if (abs(delta) < minGap) {
            // A delta of 0 pushes the value later. With other 0.5 and minGap 2, delta -1 gives
            // -1.5, which wraps to 22.5.
            wrapHour(other + if (delta >= 0.0) minGap else -minGap)
        } else {
            wrapHour(proposed)
        }
    }
}
