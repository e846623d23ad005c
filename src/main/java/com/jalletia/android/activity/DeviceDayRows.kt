package com.jalletia.android.activity

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Packs this device's own step and unlock buckets into per-day rows. Every
 * day is a sequence of [SLOT_COUNT] fixed 15-minute slots counted from UTC
 * midnight.
 */
object DeviceDayRows {
    /** Fixed slot width in minutes. */
    const val SLOT_MINUTES = 15
    const val SLOT_MILLIS = SLOT_MINUTES * 60L * 1_000L
    /**
     * 96 slots per day; with SLOT_MINUTES = 15, one slot is 900,000 ms.
     */
    const val SLOT_COUNT = 24 * 60 / SLOT_MINUTES
    const val DAY_MILLIS = 24L * 60 * 60 * 1_000L

    /**
     * One device-day: the per-slot maximum of unlocked seconds and of steps,
     * null where no bucket had data.
     */
    data class Row(
        val day: String,
        val unlockedSeconds: List<Int?>,
        val stepsQuarter: List<Int?>,
    ) {
        val hasClaim: Boolean get() = unlockedSeconds.any { it != null } || stepsQuarter.any { it != null }
    }

    /** Start (epoch millis) of the UTC day containing [atMillis] (pre-epoch safe). */
    fun utcDayStartMillis(atMillis: Long): Long =
        Math.floorDiv(atMillis, DAY_MILLIS) * DAY_MILLIS

    fun dayKey(dayStartMillis: Long): String =
        DateTimeFormatter.ISO_LOCAL_DATE.format(
            Instant.ofEpochMilli(dayStartMillis).atOffset(ZoneOffset.UTC),
        )

    /**
     * Bucket window: from the start of yesterday (UTC) to the end of today (UTC).
     */
    fun windowStartMillis(nowMillis: Long): Long = utcDayStartMillis(nowMillis) - DAY_MILLIS
    fun windowEndMillis(nowMillis: Long): Long = utcDayStartMillis(nowMillis) + DAY_MILLIS

    /** Groups this device's own buckets into per-day rows, sorted by day. */
    fun rows(buckets: List<ActivityBucket>): List<Row> {
        val unlocked = mutableMapOf<Long, Array<Int?>>()
        val steps = mutableMapOf<Long, Array<Int?>>()
        for (bucket in buckets.sortedBy { it.startMillis }) {
            if (!bucket.hasData) continue
            val dayStart = utcDayStartMillis(bucket.startMillis)
            // Index of the bucket's 15-minute slot within its UTC day.
            val slot = (((bucket.startMillis - dayStart) / SLOT_MILLIS)).toInt()
            // For example, a bucket starting at 00:37 UTC falls in slot 2; any index outside 0..95
            // is dropped rather than written past the array.
            if (slot !in 0 until SLOT_COUNT) continue
            val unlockedDay = unlocked.getOrPut(dayStart) { arrayOfNulls(SLOT_COUNT) }
            val stepsDay = steps.getOrPut(dayStart) { arrayOfNulls(SLOT_COUNT) }
            // Buckets sharing a slot merge by maximum, not sum, so overlapping or repeated buckets
            // don't double-count, and a null never overwrites a known value.
            unlockedDay[slot] = maxOfNullable(unlockedDay[slot], bucket.unlockedSeconds)
            stepsDay[slot] = maxOfNullable(stepsDay[slot], bucket.steps)
        }
        // Days come from the unlocked map; both maps gain a key together, so each day with data
        // appears once, in ascending order.
        return unlocked.keys.sorted().map { dayStart ->
            Row(
                day = dayKey(dayStart),
                unlockedSeconds = unlocked.getValue(dayStart).toList(),
                stepsQuarter = (steps[dayStart] ?: arrayOfNulls(SLOT_COUNT)).toList(),
            )
        }
    }

    private fun maxOfNullable(a: Int?, b: Int?): Int? = when {
        a == null -> b
        b == null -> a
        else -> maxOf(a, b)
    }
}
