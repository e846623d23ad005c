package com.jalletia.android.activity

import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.math.max

/**
 * Turns per-day device claim rows (15-minute unlocked-seconds and step
 * slots, plus hourly steps) into parsed days, and overlays those claims
 * onto activity buckets that start before now.
 *
 * Unlocked seconds are clamped to each block's own length, and claims from
 * several days covering the same block are merged max-wins.
 */
object DeviceDayClaims {
    /** One row of per-day slot arrays, keyed by its UTC day. */
    data class Row(
        val day: String,
        val unlockedSeconds: List<Int?> = emptyList(),
        val stepsQuarter: List<Int?> = emptyList(),
        val stepsHourly: List<Int?> = emptyList(),
    )

    /** A parsed day, ready to overlay. `dayStartMillis` is the UTC start
     *  instant of [key]. */
    data class Day(
        val key: String,
        val dayStartMillis: Long,
        val unlockedSeconds: List<Int?>,
        val stepsQuarter: List<Int?>,
        val stepsHourly: List<Int?> = emptyList(),
    ) {
        val hasClaim: Boolean
            get() = unlockedSeconds.any { it != null } ||
                stepsQuarter.any { it != null } ||
                stepsHourly.any { it != null }
    }

    /** Parses [rows] into days, merging rows that share a day key. Rows
     *  with a malformed key are skipped, and days without any claim are
     *  dropped. */
    fun rowsToDays(rows: List<Row>): List<Day> {
        // Insertion order keeps days in the order their keys first appear.
        val byKey = linkedMapOf<String, Day>()
        rows.forEach { row ->
            val start = dayStartMillis(row.day) ?: return@forEach
            val prev = byKey[row.day]
            byKey[row.day] = Day(
                key = row.day,
                dayStartMillis = start,
                unlockedSeconds = mergeSlots(prev?.unlockedSeconds, row.unlockedSeconds, DeviceDayRows.SLOT_COUNT),
                stepsQuarter = mergeSlots(prev?.stepsQuarter, row.stepsQuarter, DeviceDayRows.SLOT_COUNT),
                stepsHourly = mergeSlots(prev?.stepsHourly, row.stepsHourly, HOUR_COUNT),
            )
        }
        // The filter runs after merging, so a day whose rows all carry only nulls is dropped.
        return byKey.values.filter { it.hasClaim }
    }

    /** Element-wise max-merge of two sparse slot arrays (absent = null),
     *  truncated to [size]. */
    private fun mergeSlots(prev: List<Int?>?, next: List<Int?>, size: Int): List<Int?> {
        // An absent array stays empty instead of growing to [size] nulls.
        if (prev == null && next.isEmpty()) return emptyList()
        val out = arrayOfNulls<Int>(size)
        // Values at or beyond [size] are dropped from both arrays.
        prev?.forEachIndexed { i, v -> if (i < size) out[i] = v }
        next.forEachIndexed { i, v ->
            if (i < size) out[i] = maxOfNullable(out[i], v)
        }
        return out.toList()
    }

    /** The UTC start instant of the day [key]. Null only for a malformed key. */
    fun dayStartMillis(key: String): Long? =
        runCatching {
            LocalDate.parse(key)
                .atStartOfDay(ZoneOffset.UTC)
                .toInstant()
                .toEpochMilli()
        }.getOrNull()

    /** Every UTC day key spanning [startMillis, endMillis), in order. */
    fun dayKeysCovering(startMillis: Long, endMillis: Long): List<String> {
        if (endMillis <= startMillis) return emptyList()
        val first = DeviceDayRows.utcDayStartMillis(startMillis)
        // The end is exclusive. Start 0 and end 86_400_000 give a single key.
        val last = DeviceDayRows.utcDayStartMillis(endMillis - 1)
        return generateSequence(first) { it + DeviceDayRows.DAY_MILLIS }
            .takeWhile { it <= last }
            .map(DeviceDayRows::dayKey)
            .toList()
    }

    /**
     * [buckets] with every block that starts before [nowMillis] and is
     * covered by a day claim raised to the claimed steps and unlocked
     * seconds and marked watched. Returns [buckets] unchanged when either
     * list is empty; blocks starting at or after [nowMillis] are kept as is.
     */
    fun overlay(
        buckets: List<ActivityBucket>,
        days: List<Day>,
        nowMillis: Long,
    ): List<ActivityBucket> {
        if (days.isEmpty() || buckets.isEmpty()) return buckets
        return buckets.map { bucket ->
            if (bucket.startMillis >= nowMillis) return@map bucket

            fun Claim.add(unlocked: Int?, steps: Int?) = Claim(
                unlockedSeconds = maxOfNullable(unlockedSeconds, unlocked),
                steps = maxOfNullable(steps, this.steps),
            )

            var claim = Claim(null, null)
            var covered = false
            for (day in days) {
                val dayClaim = claimFor(day, bucket) ?: continue
                claim = claim.add(dayClaim.unlockedSeconds, dayClaim.steps)
                covered = true
            }
            // A bucket with no claim from any day is returned unchanged and is not marked watched.
            if (!covered) return@map bucket
            // Unlocked credits at most the block's own length. Several days
            // can cover the same block, so their claims are merged max-wins
            // instead of summed.
            val blockSeconds =
                ((bucket.endMillis - bucket.startMillis) / 1000L).toInt().coerceAtLeast(0)
            // A 15-minute block allows 900 seconds, so a claim of 1200 becomes 900.
            val unlocked = claim.unlockedSeconds?.coerceAtMost(blockSeconds)
            bucket.copy(
                steps = max(bucket.steps, claim.steps ?: 0),
                hasData = true,
                unlockedSeconds = maxOfNullable(bucket.unlockedSeconds, unlocked),
            )
        }
    }

    private data class Claim(val unlockedSeconds: Int?, val steps: Int?)

    /** A bucket block's aggregate claim from its intersecting 15-min slots
     *  and its hourly cell, folded max-wins — null when none of them
     *  carries a claim. */
    private fun claimFor(day: Day, bucket: ActivityBucket): Claim? {
        /**
         * Because slotIndex uses floorDiv, a start before the day gives a negative slot, for
         * example -1 for one millisecond early, instead of 0.
         */
        val firstSlot = slotIndex(day, bucket.startMillis)
        /**
         * Using end minus one keeps a block ending on a slot boundary out of the next slot. A
         * block from 0 to 900_000 reads slot 0 only.
         */
        val lastSlot = slotIndex(day, bucket.endMillis - 1)
        var unlocked: Int? = null
        var steps: Int? = null
        var found = false
        /**
         * Clamping keeps only the slots inside this day. A bucket wholly before or after the day
         * yields an empty range, such as 0..-1 or 96..95.
         */
        for (slot in firstSlot.coerceAtLeast(0)..lastSlot.coerceAtMost(95)) {
            val u = day.unlockedSeconds.getOrNull(slot)
            val s = day.stepsQuarter.getOrNull(slot)
            if (u == null && s == null) continue
            found = true
            unlocked = maxOfNullable(unlocked, u)
            steps = maxOfNullable(steps, s)
        }
        // Hourly steps only count for an hour that has no quarter slot.
        hourlyStepsFor(day, bucket)?.let {
            found = true
            steps = maxOfNullable(steps, it)
        }
        return if (found) Claim(unlocked, steps) else null
    }

    /** Hourly steps for the UTC hour in which [bucket] starts. Null when
     *  the bucket starts outside the day, there is no hourly cell, the hour
     *  has any quarter slot, or the bucket ends before the hour does. */
    private fun hourlyStepsFor(day: Day, bucket: ActivityBucket): Int? {
        if (day.stepsHourly.isEmpty()) return null
        val bucketOffset = bucket.startMillis - day.dayStartMillis
        // Buckets starting outside this day get no hourly steps, which keeps `hour` within 0..23.
        if (bucketOffset !in 0 until DeviceDayRows.DAY_MILLIS) return null
        val hour = (bucketOffset / HOUR_MILLIS).toInt()
        val fromHourly = day.stepsHourly.getOrNull(hour) ?: return null
        val hourFirstQuarter = hour * 4
        val hasLocalQuarter =
            (hourFirstQuarter until hourFirstQuarter + 4).any { q ->
                day.stepsQuarter.getOrNull(q) != null
            }
        // Any quarter slot in this hour overrides the whole hourly cell, even a null-free hour
        // with only one filled slot.
        if (hasLocalQuarter) return null
        val hourEnd = day.dayStartMillis + (hour + 1) * HOUR_MILLIS
        // Hourly steps count only when the bucket runs to the end of its hour. A bucket from 10:00
        // to 10:30 gets none, but one from 10:00 to 11:00 or later gets the 10:00 cell.
        return if (bucket.endMillis >= hourEnd) fromHourly else null
    }

    /** Index of the 15-minute slot of [day] that contains [atMillis]. */
    private fun slotIndex(day: Day, atMillis: Long): Int =
        Math.floorDiv(atMillis - day.dayStartMillis, DeviceDayRows.SLOT_MILLIS).toInt()

    fun maxOfNullable(a: Int?, b: Int?): Int? =
        when {
            // This is null only when both inputs are null.
            a == null -> b
            b == null -> a
            else -> max(a, b)
        }

    /**
     * That is 3_600_000 milliseconds.
     */
    const val HOUR_MILLIS = 60 * 60_000L

    const val HOUR_COUNT = 24
}
