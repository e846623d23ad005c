package com.jalletia.android.activity

import kotlin.math.roundToInt

/**
 * Pure computation engine — groups raw step samples and watching/screen edges into
 * fixed-size time buckets.
 *
 * No Android dependencies — all arithmetic is in-process and synchronous.
 *
 * ## Step attribution algorithm
 *
 * For each pair of adjacent samples (A, B) with the same boot base:
 *   - Compute `delta = B.cumulative - A.cumulative`.
 *   - If `delta <= 0`, skip (counter reset or no new steps).
 *   - Otherwise spread `delta` steps proportionally across the time window [A.at, B.at).
 *   - Boot changes are skipped (no comparable delta across reboots).
 *
 * ## Trust rule
 *
 * A bucket is [ActivityBucket.hasData] = true only when it has started and watching
 * spans covered ≥ [MIN_COVERED_FRACTION] of that bucket's window. A bucket with
 * hasData = false is blank — the UI must NOT render it as zero-activity.
 */
object ActivityBuckets {

    /** Minimum fraction of a bucket window that must be covered by watching spans to set hasData. */
    const val MIN_COVERED_FRACTION = 0.5

    /**
     * Build the bucket list for a display window.
     *
     * @param samples Raw step-counter samples from [ActivityStore]. May be unsorted.
     * @param watchingEdges Watching-service on/off edges. May be unsorted.
     * @param screenEdges Screen on/off edges. May be unsorted.
     * @param startMillis Window start as Unix milliseconds (inclusive).
     * @param endMillis Window end as Unix milliseconds (exclusive). Need not be aligned.
     * @param intervalMinutes Block size in minutes.
     * @param nowMillis Current time (Unix ms). Buckets starting at or after nowMillis are hasData = false.
     */
    fun build(
        samples: List<ActivityStore.Sample>,
        watchingEdges: List<ActivityStore.Edge>,
        screenEdges: List<ActivityStore.Edge>,
        startMillis: Long,
        endMillis: Long,
        intervalMinutes: Int,
        nowMillis: Long,
    ): List<ActivityBucket> {
        // Clamped to at least 1 minute so bucketMs is never zero in the divisions below.
        val interval = maxOf(1, intervalMinutes)
        val bucketMs = interval.toLong() * 60_000L
        if (endMillis <= startMillis) return emptyList()

        // Ceiling division keeps a trailing partial block; a 90-minute window with 60-minute
        // blocks gives 2 buckets, the second cut at endMillis.
        val count = ((endMillis - startMillis + bucketMs - 1) / bucketMs).toInt()

        val stepSeconds = DoubleArray(count)
        val coveredSeconds = LongArray(count)
        val phoneSeconds = LongArray(count)

        // ── Step attribution ────────────────────────────────────────────────────
        val sorted = samples.sortedBy { it.at }
        for (i in 1 until sorted.size) {
            val pre = sorted[i - 1]
            val cur = sorted[i]
            if (pre.bootBase != cur.bootBase) continue      // reboot — skip
            val delta = cur.cumulative - pre.cumulative
            if (delta <= 0L) continue                       // counter reset — skip
            // Sample times are Unix seconds; the window is in milliseconds.
            val fromMs = pre.at * 1_000L
            val toMs = cur.at * 1_000L
            spreadSteps(stepSeconds, fromMs, toMs, delta, startMillis, bucketMs)
        }

        // ── Coverage + phone-use ────────────────────────────────────────────────
        val watchingSpans = spans(watchingEdges, nowMillis / 1_000L)
        for (span in watchingSpans) {
            addSeconds(coveredSeconds, span, startMillis, bucketMs)
        }
        val screenSpans = spans(screenEdges, nowMillis / 1_000L)
        for (span in screenSpans) {
            addSeconds(phoneSeconds, span, startMillis, bucketMs)
        }

        // ── Build bucket list ───────────────────────────────────────────────────
        val coverageNeeded = MIN_COVERED_FRACTION * (interval * 60.0)
        return (0 until count).map { idx ->
            val bucketStart = startMillis + idx * bucketMs
            val bucketEnd = minOf(bucketStart + bucketMs, endMillis)
            // True once the bucket has started, not once it has ended.
            val hasStarted = bucketStart < nowMillis
            val hasData = hasStarted && coveredSeconds[idx] >= coverageNeeded
            val steps = if (hasData) stepSeconds[idx].roundToInt() else 0
            val unlocked = if (hasData) phoneSeconds[idx].toInt() else null

            ActivityBucket(
                index = idx,
                startMillis = bucketStart,
                endMillis = bucketEnd,
                steps = steps,
                hasData = hasData,
                unlockedSeconds = unlocked,
            )
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Spread [stepCount] over [fromMs, toMs) proportionally across buckets. */
    private fun spreadSteps(
        bucketSteps: DoubleArray,
        fromMs: Long,
        toMs: Long,
        stepCount: Long,
        windowStartMs: Long,
        bucketMs: Long,
    ) {
        val span = toMs - fromMs
        if (span <= 0L) {
            // Zero-length window — attribute all steps to the bucket containing fromMs.
            val idx = Math.floorDiv(fromMs - windowStartMs, bucketMs).toInt()
            if (idx in bucketSteps.indices) bucketSteps[idx] += stepCount.toDouble()
            return
        }
        var cursor = fromMs
        while (cursor < toMs) {
            val idx = Math.floorDiv(cursor - windowStartMs, bucketMs).toInt()
            val bucketEnd = windowStartMs + (idx + 1L) * bucketMs
            val chunkEnd = minOf(bucketEnd, toMs)
            if (idx in bucketSteps.indices) {
                // Proportional share: 100 steps from 10:50 to 11:10 with hourly buckets gives 50
                // to each hour.
                bucketSteps[idx] += stepCount.toDouble() * (chunkEnd - cursor) / span
            }
            cursor = chunkEnd
        }
    }

    /** Add the seconds of [span] that fall inside each bucket window. */
    private fun addSeconds(
        bucketSeconds: LongArray,
        span: Span,
        windowStartMs: Long,
        bucketMs: Long,
    ) {
        val fromMs = span.from * 1_000L
        val toMs = span.to * 1_000L
        // Starts at the window start, so the part of a span before the window is not walked.
        var cursor = maxOf(fromMs, windowStartMs)
        while (cursor < toMs) {
            val idx = Math.floorDiv(cursor - windowStartMs, bucketMs).toInt()
            // Past the last bucket nothing more can count.
            if (idx >= bucketSeconds.size) break
            val bucketEnd = windowStartMs + (idx + 1L) * bucketMs
            val chunkEnd = minOf(bucketEnd, toMs)
            if (idx >= 0) {
                // Whole seconds only; a sub-second remainder in each chunk is dropped.
                bucketSeconds[idx] += (chunkEnd - cursor) / 1_000L
            }
            cursor = chunkEnd
        }
    }

    /** Unix-second interval used by [addSeconds]. */
    data class Span(val from: Long, val to: Long)

    /**
     * Merges adjacent awake buckets into spans, given as hour offsets from [dayStartMillis].
     */
    fun awakeSpans(buckets: List<ActivityBucket>, dayStartMillis: Long): List<Pair<Double, Double>> {
        val result = mutableListOf<Pair<Double, Double>>()
        var openFrom: Double? = null
        var openTo = 0.0
        for (b in buckets.sortedBy { it.startMillis }) {
            // Blocks without data or without activity end the current run.
            if (!(b.hasData && b.isAwake)) continue
            val from = (b.startMillis - dayStartMillis) / 3_600_000.0
            val until = (b.endMillis - dayStartMillis) / 3_600_000.0
            val open = openFrom
            if (open == null) {
                openFrom = from
            } else if (from > openTo + 1e-6) {
                // Gap since the previous awake bucket — close the current run.
                result.add(Pair(open, openTo))
                openFrom = from
            }
            openTo = until
        }
        openFrom?.let { open -> result.add(Pair(open, openTo)) }
        return result
    }

    /** Pair up on/off edges into spans; close open runs at [nowSeconds]. */
    fun spans(edges: List<ActivityStore.Edge>, nowSeconds: Long): List<Span> {
        val result = mutableListOf<Span>()
        var openAt: Long? = null
        for (edge in edges.sortedBy { it.at }) {
            if (edge.on) {
                // A repeated on edge keeps the earliest start.
                openAt = openAt ?: edge.at
            } else {
                // An off edge with no open run is ignored; zero-length runs are not emitted.
                openAt?.let { start -> if (edge.at > start) result.add(Span(start, edge.at)) }
                openAt = null
            }
        }
        // A run still open is closed at nowSeconds, and only if that is after its start.
        openAt?.let { start -> if (nowSeconds > start) result.add(Span(start, nowSeconds)) }
        return result
    }
}
