package com.jalletia.android.activity

import java.time.Instant
import java.time.ZoneId

/**
 * Grades a bedtime..wake window from activity buckets: the night is a hit when
 * activity stays under the continuous and total limits below.
 */
object SleepAdherence {

    const val BRIEF_STIR_MINUTES = 30     // wakings this short = stirs, not wakings
    const val SLEEP_RESUMES_MINUTES = 60  // quiet time each side that proves sleep resumed
    /** Longest continuous active stretch allowed per night. */
    const val TOLERANCE_MINUTES = 20
    /** Total active minutes allowed per night. */
    const val MAX_TOTAL_ACTIVE_MINUTES = 60
    /** Fraction of expected buckets that must have data for a verdict. */
    const val MIN_COVERAGE_FRACTION = 0.75
    const val PHONE_USE_COUNTS_TOWARD_VERDICT = false

    /**
     * A stir of up to [BRIEF_STIR_MINUTES] that has [SLEEP_RESUMES_MINUTES] of
     * quiet on BOTH sides is bridged: its steps are marked quiet in the returned
     * copy of [awakeFlags].
     */
    fun stirBridgedFlags(awakeFlags: List<Boolean>, intervalMinutes: Int): List<Boolean> {
        // Coercing to at least 1 minute keeps the step divisions below from dividing by zero.
        val interval = intervalMinutes.coerceAtLeast(1)
        // Step counts round down but never reach zero. At 15-minute buckets a stir is up to 2
        // steps and sleep resumes after 4; at 45 minutes both are 1.
        val stirSteps = (BRIEF_STIR_MINUTES / interval).coerceAtLeast(1)
        val resumeSteps = (SLEEP_RESUMES_MINUTES / interval).coerceAtLeast(1)
        val bridged = awakeFlags.toMutableList()
        var i = 0
        while (i < awakeFlags.size) {
            if (awakeFlags[i]) {
                var j = i
                // j stops at the first quiet step or the list end, so the stir spans i until j.
                while (j < awakeFlags.size && awakeFlags[j]) j++
                if (j - i <= stirSteps && quietRunEndingBefore(awakeFlags, i) >= resumeSteps
                    && quietRunStartingAt(awakeFlags, j) >= resumeSteps
                ) {
                    // Flank checks read the unbridged awakeFlags, so bridging one stir never
                    // lengthens the quiet run judged for the next. A stir touching either end of
                    // the list has no quiet on that side and stays awake.
                    for (k in i until j) bridged[k] = false
                }
                // Jump past the whole awake run so it is judged only once.
                i = j
            } else {
                i++
            }
        }
        return bridged
    }

    /** The longest run of quiet steps after brief stirs have been bridged. */
    fun nightQuietStretch(awakeFlags: List<Boolean>, intervalMinutes: Int): IntRange? {
        return longestQuietStretch(stirBridgedFlags(awakeFlags, intervalMinutes))
    }

    fun quietRunEndingBefore(awakeFlags: List<Boolean>, index: Int): Int {
        var n = 0
        var k = index - 1
        while (k >= 0 && !awakeFlags[k]) { n++; k-- }
        return n
    }

    fun quietRunStartingAt(awakeFlags: List<Boolean>, index: Int): Int {
        var n = 0
        var k = index
        while (k < awakeFlags.size && !awakeFlags[k]) { n++; k++ }
        return n
    }

    /**
     * The most recent bedtime..wake window that ended at or before [nowMillis].
     * Returns `null` when either time can't be parsed or the window is empty.
     */
    fun completedWindow(
        bedtime: String,
        wakeTime: String,
        nowMillis: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): LongRange? {
        val startMin = minutesSinceMidnight(bedtime) ?: return null
        val endMin = minutesSinceMidnight(wakeTime) ?: return null
        val now = Instant.ofEpochMilli(nowMillis).atZone(zone)
        val todayEnd = now.toLocalDate().atStartOfDay(zone).plusMinutes(endMin.toLong())
        // Wake times still ahead of "now" belong to the previous night.
        val ending = if (todayEnd.toInstant().toEpochMilli() <= nowMillis) todayEnd else todayEnd.minusDays(1)
        // Bedtime after wake time means the night crosses midnight.
        val endDate = ending.toLocalDate()
        // Bedtime 23:00 (1380) with wake 07:00 (420) starts on the previous date. Equal times give
        // start == end, which returns null.
        val startDate = if (startMin > endMin) endDate.minusDays(1) else endDate
        val start = startDate.atStartOfDay(zone).plusMinutes(startMin.toLong())
        val startMillis = start.toInstant().toEpochMilli()
        val endMillis = ending.toInstant().toEpochMilli()
        return if (startMillis < endMillis) startMillis until endMillis else null
    }

    fun evaluate(
        buckets: List<ActivityBucket>,
        windowStartMillis: Long,
        windowEndMillis: Long,
        intervalMinutes: Int,
        nowMillis: Long,
    ): SleepAdherenceResult {
        val interval = intervalMinutes.coerceAtLeast(1)
        // Whole minutes, at least one interval, so expectedBuckets is at least 1. An 8-hour window
        // at 5 minutes expects 96 buckets.
        val windowMinutes = ((windowEndMillis - windowStartMillis) / 60_000L)
            .toInt().coerceAtLeast(interval)
        val expectedBuckets = (windowMinutes / interval).coerceAtLeast(1)

        // Any overlap counts, so buckets straddling either edge are included.
        val inWindow = buckets.filter {
            it.startMillis < windowEndMillis && it.endMillis > windowStartMillis
        }
        // Dropping no-data buckets makes their neighbours adjacent, so active and quiet runs can
        // join across gaps. Sorting keeps the flags in time order.
        val measured = inWindow
            .filter { it.hasData && it.startMillis < nowMillis }
            .sortedBy { it.startMillis }

        val activeFlags = measured.map { it.isActive }
        val activeCount = activeFlags.count { it }
        val totalActiveMinutes = activeCount * interval
        val longestActiveRunMinutes = longestActiveRun(activeFlags) * interval
        val awakeFlags = measured.map { it.isAwake }
        val phoneUseCount = measured.count { it.isPhoneUse }
        val probeCount = measured.count { it.unlockedSeconds != null }

        val verdictActiveMinutes = activeFlags.count { it } * interval
        val verdictLongestRun = longestActiveRun(activeFlags) * interval

        // Falling asleep and waking up are read off the bridged quiet stretch.
        val quiet = nightQuietStretch(awakeFlags, interval)
        val fellAsleepAt = quiet?.takeIf { it.isEmpty().not() }?.let { measured[it.first].startMillis }
        val lastQuietIndex = quiet?.takeIf { it.isEmpty().not() }?.last
        // Waking is the start of the bucket after the quiet stretch. It is null when the stretch
        // reaches the last measured bucket.
        val wokeUpAt = lastQuietIndex?.let { if (it + 1 < measured.size) measured[it + 1].startMillis else null }

        // 70 of 96 expected buckets gives about 0.73, below 0.75, so the night is marked
        // incomplete.
        val coverage = measured.size.toDouble() / expectedBuckets.toDouble()
        val incompleteReason = when {
            // An unfinished window is reported ahead of low coverage.
            windowEndMillis > nowMillis -> "Window hasn't finished yet"
            coverage < MIN_COVERAGE_FRACTION -> "Not enough activity data for the window"
            else -> null
        }
        // The verdict is computed even when incompleteReason is set. At 5 minutes, 4 consecutive
        // active buckets (20) pass and 5 fail.
        val verdictHit = verdictLongestRun <= TOLERANCE_MINUTES
            && verdictActiveMinutes <= MAX_TOTAL_ACTIVE_MINUTES

        return SleepAdherenceResult(
            hit = verdictHit,
            windowStartMillis = windowStartMillis,
            windowEndMillis = windowEndMillis,
            evaluatedBuckets = measured.size,
            activeBuckets = activeCount,
            longestActiveRunMinutes = longestActiveRunMinutes,
            totalActiveMinutes = totalActiveMinutes,
            inconclusiveReason = incompleteReason,
            probeBuckets = probeCount,
            phoneUseBuckets = phoneUseCount,
            phoneUseMinutes = phoneUseCount * interval,
            fellAsleepAtMillis = fellAsleepAt,
            wokeUpAtMillis = wokeUpAt,
        )
    }

    fun longestQuietStretch(awakeFlags: List<Boolean>): IntRange? {
        var best: IntRange? = null
        var runStart: Int? = null
        // A strict "longer than" keeps the earliest stretch on ties. The result is null when no
        // step is quiet.
        awakeFlags.forEachIndexed { index, awake ->
            if (!awake) runStart = runStart ?: index
            else {
                runStart?.let { start ->
                    if (best == null || index - start > best!!.last - best!!.first + 1) best = start until index
                }
                runStart = null
            }
        }
        // A quiet run still open at the end is closed at the list size.
        runStart?.let { start ->
            if (best == null || awakeFlags.size - start > best!!.last - best!!.first + 1) {
                best = start until awakeFlags.size
            }
        }
        return best?.takeIf { it.isEmpty().not() }
    }

    fun longestActiveRun(flags: List<Boolean>): Int {
        var best = 0
        var run = 0
        for (active in flags) {
            run = if (active) run + 1 else 0
            if (run > best) best = run
        }
        return best
    }

    fun minutesSinceMidnight(time: String): Int? {
        val parts = time.split(":")
        if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }

    /** Formats a decimal hour as "HH:mm" within one day, e.g. 23.0 → "23:00". */
    fun canonicalTime(hour: Double): String {
        // The result wraps into one day. -1.0 gives -60 → 1380 → "23:00", and 24.5 gives 1470 → 30
        // → "00:30".
        val totalMin = (Math.round(hour * 60.0).toInt() % (24 * 60)).let {
            if (it < 0) it + 24 * 60 else it
        }
        return "%02d:%02d".format(totalMin / 60, totalMin % 60)
    }
}
