package com.jalletia.android.filter

/**
 * Converts the filter status event log into timeline segments, per device
 * and merged across all devices of the account.
 */
object FilterStatusTimeline {
    /** A span of time with a single known filter state. */
    data class Interval(
        val start: Long,
        val end: Long,
        val isOn: Boolean,
    ) {
        val duration get() = end - start
    }

    /**
     * Painted intervals for one device, clipped to [from, to].
     *
     * The whole stretch BEFORE the first report stays unknown. The first
     * event that ends coverage (such as a retirement tombstone) ends painting,
     * so no state is painted after it.
     */
    fun intervals(
        events: List<FilterStatusEvent>,
        from: Long,
        to: Long,
    ): List<Interval> {
        if (from >= to || events.isEmpty()) return emptyList()
        val sorted = events.sortedBy { it.at }
        // Tombstones and holds-last-state events never set a state; only the remaining reports
        // drive painting.
        val reports = sorted.filterNot { it.endsCoverage || it.holdsLastState }
        val firstReport = reports.firstOrNull() ?: return emptyList()
        val paintFrom = maxOf(from, firstReport.at)
        if (paintFrom >= to) return emptyList()
        // Uses the earliest coverage-ending event even if it comes before the first report, which
        // then leaves nothing to paint.
        val endTombstone = sorted.firstOrNull { it.endsCoverage }
        // Painting stops at the first coverage-ending event, if any.
        val paintEnd = minOf(to, endTombstone?.at ?: to)
        if (paintFrom >= paintEnd) return emptyList()

        // With several reports at the same instant, the last one in sorted order wins, because
        // sortedBy keeps their input order.
        val stateBefore = reports.lastOrNull { it.at <= paintFrom }?.isOn ?: firstReport.isOn
        var current = stateBefore
        var cursor = paintFrom
        val result = mutableListOf<Interval>()
        for (event in reports) {
            // Reports at paintFrom are already folded into stateBefore, and reports at or after
            // paintEnd are outside the painted span.
            if (event.at <= paintFrom || event.at >= paintEnd) continue
            // A repeated report of the same state does not split the interval.
            if (event.isOn != current) {
                result.add(Interval(cursor, event.at, current))
                current = event.isOn
                cursor = event.at
            }
        }
        // The result is never empty here and covers paintFrom to paintEnd with no gaps.
        result.add(Interval(cursor, paintEnd, current))
        return result
    }

    /** All painted off-periods for one device, clipped to [from, to]. */
    fun offPeriods(
        events: List<FilterStatusEvent>,
        from: Long,
        to: Long,
    ): List<Interval> = intervals(events, from, to).filter { !it.isOn }

    /**
     * Multi-device merge: for each sub-interval of [from, to], how many
     * devices with painted data report the filter ON, out of how many cover
     * it. Adjacent sub-intervals with the same on-count and total are merged.
     */
    data class AccountInterval(
        val start: Long,
        val end: Long,
        val onCount: Int,
        val total: Int,
    ) {
        val duration get() = end - start
        /**
         * This is false for a span that no device covers.
         */
        val allOn: Boolean get() = total > 0 && onCount == total
    }

    fun accountStates(
        events: List<FilterStatusEvent>,
        from: Long,
        to: Long,
        activeDeviceIds: Set<String>? = null,
    ): List<AccountInterval> {
        if (from >= to) return emptyList()
        // When given, only events of the active devices are counted.
        val eligible = if (activeDeviceIds != null) {
            events.filter { it.deviceId in activeDeviceIds }
        } else {
            events
        }
        val perDevice = eligible
            .groupBy { it.deviceId }
            .values
            .map { intervals(it, from, to) }
            .filter { it.isNotEmpty() }
        if (perDevice.isEmpty()) return emptyList()

        // Sub-interval boundaries: every painted interval's edges, clipped,
        // plus the window edges themselves. Between two consecutive
        // boundaries each device's state is constant, so sample the midpoint.
        val boundaries = sortedSetOf(from, to)
        for (intervals in perDevice) {
            for (interval in intervals) {
                // Edges equal to from or to are already in the set, and the sorted set drops
                // duplicates.
                if (interval.start > from && interval.start < to) boundaries.add(interval.start)
                if (interval.end > from && interval.end < to) boundaries.add(interval.end)
            }
        }
        val points = boundaries.toList()
        val result = mutableListOf<AccountInterval>()

        for (index in 0 until points.size - 1) {
            val start = points[index]
            val end = points[index + 1]
            // Between two neighbouring boundaries every device state is constant, so one sample is
            // enough. This form stays in [start, end) even for a one-second span. For example, 100
            // and 160 give 130.
            val midpoint = start + (end - start) / 2
            // Devices not painted at the midpoint, such as before their first report or after a
            // tombstone, drop out of total.
            val states = perDevice.mapNotNull { device ->
                device.firstOrNull { midpoint >= it.start && midpoint < it.end }
            }
            val onCount = states.count { it.isOn }
            val previous = result.lastOrNull()
            if (previous != null &&
                previous.onCount == onCount &&
                previous.total == states.size
            ) {
                result[result.lastIndex] = previous.copy(end = end)
            } else {
                // Spans with total 0 are still emitted, so the result spans the whole [from, to].
                result.add(AccountInterval(start, end, onCount, states.size))
            }
        }
        return result
    }

    /**
     * Fraction of [dayStart, min(now, dayStart + one day)] with the filter ON.
     * Each merged sub-interval is weighted by on-count / devices covering it;
     * the sum is divided by the whole span and clamped to [0, 1].
     */
    fun dayCoverage(
        events: List<FilterStatusEvent>,
        devices: List<FilterDeviceStatus>,
        dayStart: Long,
        now: Long,
    ): Double {
        val dayEnd = minOf(now, dayStart + DAY_SECONDS)
        if (dayEnd - dayStart <= 0) return 0.0
        val trusted = eventsForEnrolledDevices(events, devices)
        val active =
            if (devices.isEmpty()) null else devices.map { it.deviceId }.toSet()
        var credited = 0.0
        for (state in accountStates(trusted, dayStart, dayEnd, active)) {
            credited += if (state.total > 0) {
                // For example, 3600 s with 1 of 2 devices on credits 1800 s.
                state.duration * state.onCount.toDouble() / state.total
            } else {
                0.0
            }
        }
        // Uncovered time stays in the denominator, so a day covered half the time with everything
        // on scores 0.5.
        return (credited / (dayEnd - dayStart)).coerceIn(0.0, 1.0)
    }

    /**
     * Actual off-span seconds for one day, summed over devices and clipped
     * to [dayStart, min(now, dayStart + one day)].
     */
    fun dayOffSeconds(
        events: List<FilterStatusEvent>,
        devices: List<FilterDeviceStatus>,
        dayStart: Long,
        now: Long,
    ): Long {
        val dayEnd = minOf(now, dayStart + DAY_SECONDS)
        if (dayEnd <= dayStart) return 0
        // Only events of the given devices, capped at their retirement.
        val trusted = eventsForEnrolledDevices(events, devices)
        val grouped = trusted.groupBy { it.deviceId }
        val deviceIds = if (devices.isNotEmpty()) {
            devices.map { it.deviceId }
        } else {
            grouped.keys.toList()
        }
        var offSeconds = 0L
        for (deviceId in deviceIds) {
            // Devices with no events add nothing.
            val deviceEvents = grouped[deviceId] ?: continue
            offSeconds += offPeriods(deviceEvents, dayStart, dayEnd).sumOf { it.duration }
        }
        return offSeconds.coerceAtLeast(0)
    }

    /**
     * Keeps only events of the given devices. For each retired device a
     * tombstone event is added at its retirement time, which ends painting
     * for that device from then on.
     */
    fun eventsForEnrolledDevices(
        events: List<FilterStatusEvent>,
        devices: List<FilterDeviceStatus>,
    ): List<FilterStatusEvent> {
        if (devices.isEmpty()) return events
        val enrolled = devices.map { it.deviceId }.toSet()
        val result = events
            .filter { it.deviceId in enrolled }
            .toMutableList()
        for (device in devices) {
            // Its isOn value never paints, because tombstones are excluded from reports.
            val retiredAt = device.retiredAt ?: continue
            // Synthetic tombstone: caps painting at the retirement time.
            result.add(
                FilterStatusEvent(
                    deviceId = device.deviceId,
                    platform = device.platform,
                    at = retiredAt,
                    isOn = false,
                    reason = null,
                    endsCoverage = true,
                ),
            )
        }
        return result
    }

    const val DAY_SECONDS = 86_400L
}

/**
 * Unknown platforms get their first letter uppercased, and an empty platform becomes "Device".
 */
fun platformLabel(platform: String) = when (platform) {
    "android" -> "Android"
    "ios" -> "iPhone"
    "macos" -> "Mac"
    else -> platform.replaceFirstChar { it.uppercase() }.ifEmpty { "Device" }
}
