package com.jalletia.android.filter

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToLong

/**
 * The protected-session history screens' formatters. All timezone math is LOCAL:
 * [dayStart] moves by CALENDAR day, never by a fixed 86400 seconds.
 */
object FilterHistory {

    /** [epochSeconds] snapped to its WALL-CLOCK day start in [zone]. Result is epoch
     * seconds. */
    fun dayStart(epochSeconds: Long = nowSeconds(), zone: ZoneId = ZoneId.systemDefault()): Long =
        Instant.ofEpochSecond(epochSeconds).atZone(zone).toLocalDate().atStartOfDay(zone).toEpochSecond()

    /** [daysBack] LOCAL calendar days before the day containing [now], snapped to
     * its start. */
    fun dayStart(daysBack: Int, now: Long, zone: ZoneId = ZoneId.systemDefault()): Long =
        Instant.ofEpochSecond(now).atZone(zone).toLocalDate()
            .minusDays(daysBack.toLong()).atStartOfDay(zone).toEpochSecond()

    fun nowSeconds() = System.currentTimeMillis() / 1000

    /** Coverage percent text shown in History. Preserves real signal instead of rounding a 99.46%
     * partial coverage up to "100", and never rounds a near-zero value down to 0. */
    fun coveragePercentText(coverage: Double): String {
        val clamped = coverage.coerceIn(0.0, 1.0)
        if (clamped >= 1.0) return "100"
        if (clamped <= 0.0) return "0"
        // Rounds to hundredths, then keeps the result off both ends. 0.99456 gives 99.46, 0.99996
        // would round to 100.00 and becomes 99.99, and 0.00001 becomes 0.01.
        val percent = ((clamped * 10_000.0).roundToLong() / 100.0).coerceIn(0.01, 99.99)
        // Locale.US keeps the dot as the decimal separator.
        return String.format(Locale.US, "%.2f", percent)
    }

    /** "45s" / "9 min" / "8h 4m" / "3d" / "3d 20h". */
    fun durationText(seconds: Long): String {
        // Negative input also lands here, e.g. "-5s".
        if (seconds < 60) return "${seconds}s"
        val minutes = seconds / 60
        if (minutes < 60) return "$minutes min"
        val hours = minutes / 60
        if (hours < 24) {
            val minutesRem = minutes % 60
            // 29040 seconds is 484 minutes, shown as "8h 4m".
            return if (minutesRem == 0L) "${hours}h" else "${hours}h ${minutesRem}m"
        }
        val days = hours / 24
        val hoursRem = hours % 24
        // Leftover minutes are dropped here, so 331260 seconds shows as "3d 20h".
        return if (hoursRem == 0L) "${days}d" else "${days}d ${hoursRem}h"
    }

    /**
     * Locale.US fixes English day and month names and AM/PM whatever the device locale.
     */
    private val DAY_FORMAT = DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US)
    private val TIME_FORMAT = DateTimeFormatter.ofPattern("h:mm a", Locale.US)
    private val STAMP_FORMAT = DateTimeFormatter.ofPattern("MMM d, h:mm a", Locale.US)

    /** "Today" / "Yesterday" / the short date, judged in [zone]. */
    fun dayText(
        dayStartSeconds: Long,
        now: Long = nowSeconds(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val day = Instant.ofEpochSecond(dayStartSeconds).atZone(zone).toLocalDate()
        val today = Instant.ofEpochSecond(now).atZone(zone).toLocalDate()
        // This compares calendar dates, so a 23- or 25-hour DST day still counts as one day.
        return when (day) {
            today -> "Today"
            today.minusDays(1) -> "Yesterday"
            else -> day.format(DAY_FORMAT)
        }
    }

    /** "5:42 AM – 6:12 AM"; midnight-crossing intervals keep their dates. */
    fun rangeText(start: Long, end: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val s = Instant.ofEpochSecond(start).atZone(zone)
        val e = Instant.ofEpochSecond(end).atZone(zone)
        // Dates are shown only when the two ends fall on different local days.
        return if (s.toLocalDate() == e.toLocalDate()) {
            "${s.format(TIME_FORMAT)} – ${e.format(TIME_FORMAT)}"
        } else {
            "${s.format(STAMP_FORMAT)} – ${e.format(STAMP_FORMAT)}"
        }
    }

    /** Time-of-day if it falls on [now]'s day, the full stamp otherwise. */
    fun stamp(epochSeconds: Long, now: Long = nowSeconds(), zone: ZoneId = ZoneId.systemDefault()): String {
        val at = Instant.ofEpochSecond(epochSeconds).atZone(zone)
        val today = Instant.ofEpochSecond(now).atZone(zone).toLocalDate()
        return at.format(if (at.toLocalDate() == today) TIME_FORMAT else STAMP_FORMAT)
    }

}
