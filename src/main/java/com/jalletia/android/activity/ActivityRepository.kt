package com.jalletia.android.activity

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.LocalDate
import java.time.ZoneId
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Read/repair side of activity tracking: tracking state, day buckets, sleep evaluation
 * and sleep edges for a wake night.
 */
@Singleton
class ActivityRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val deviceDays: DeviceDaysStore,
) {
    private val store = ActivityStore(context)

    companion object {
        const val DEFAULT_INTERVAL_MINUTES = 10
    }

    /** Whether tracking is actively producing data (opted in AND access granted). */
    fun isTrackingOn(): Boolean =
        ActivityMonitorService.isEnabled(context) && ActivityMonitorService.hasPermission(context)

    /** Buckets for one local calendar day. */
    fun buckets(
        day: LocalDate,
        intervalMinutes: Int = DEFAULT_INTERVAL_MINUTES,
        zone: ZoneId = ZoneId.systemDefault(),
        nowMillis: Long = System.currentTimeMillis(),
    ): List<ActivityBucket> {
        val start = day.atStartOfDay(zone).toInstant().toEpochMilli()
        // Using the next day's start rather than adding 24 hours keeps 23- and 25-hour DST days
        // correct.
        val end = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        return bucketsBetween(start, end, intervalMinutes, nowMillis)
    }

    /**
     * Buckets for an arbitrary [startMillis, endMillis) range (e.g. a sleep window assessed
     * independently of calendar days).
     *
     * When [includeOtherDevices] is true (default), other devices' cached days covering the
     * range are overlaid on this device's buckets.
     */
    fun bucketsBetween(
        startMillis: Long,
        endMillis: Long,
        intervalMinutes: Int = DEFAULT_INTERVAL_MINUTES,
        nowMillis: Long = System.currentTimeMillis(),
        includeOtherDevices: Boolean = true,
    ): List<ActivityBucket> {
        val localBuckets = ActivityBuckets.build(
            samples = store.samples(),
            watchingEdges = store.watchingEdges(),
            screenEdges = store.screenEdges(),
            startMillis = startMillis,
            endMillis = endMillis,
            intervalMinutes = intervalMinutes,
            nowMillis = nowMillis,
        )
        // Without the overlay, only this device's samples and edges are counted.
        if (!includeOtherDevices) return localBuckets
        val keys = DeviceDayClaims.dayKeysCovering(startMillis, endMillis)
        val claims = deviceDays.claims(keys)
        return DeviceDayClaims.overlay(localBuckets, claims, nowMillis)
    }

    /**
     * Refresh the cached other-device days covering [startMillis, endMillis), used by
     * [bucketsBetween] overlays.
     */
    suspend fun refreshOtherDevices(
        startMillis: Long,
        endMillis: Long,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean =
        deviceDays.refresh(DeviceDayClaims.dayKeysCovering(startMillis, endMillis), nowMillis)

    suspend fun refreshOtherDevices(
        day: LocalDate,
        zone: ZoneId = ZoneId.systemDefault(),
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean {
        // The range starts a day early so that a night beginning the evening before day is also
        // refreshed, giving two local days in total.
        val start = day.minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val end = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        return refreshOtherDevices(start, end, nowMillis)
    }

    /**
     * Evaluate sleep adherence for the **most recently completed** bedtime→wake window, as of
     * [nowMillis].
     */
    fun evaluateSleep(
        bedtime: String,
        wakeTime: String,
        intervalMinutes: Int = DEFAULT_INTERVAL_MINUTES,
        zone: ZoneId = ZoneId.systemDefault(),
        nowMillis: Long = System.currentTimeMillis(),
    ): SleepAdherenceResult? {
        // No completed window means there is nothing to evaluate.
        val window = SleepAdherence.completedWindow(bedtime, wakeTime, nowMillis, zone) ?: return null
        val start = window.first
        // The window's last value is inclusive, so adding one gives the exclusive end that
        // bucketsBetween and evaluate expect.
        val end = window.last + 1
        val buckets = bucketsBetween(start, end, intervalMinutes, nowMillis)
        return SleepAdherence.evaluate(buckets, start, end, intervalMinutes, nowMillis)
    }

    /**
     * Evaluate sleep adherence for the **morning wake night** of [day]: the bedtime→wake span that
     * ends at the wake clock time on [day].
     */
    fun evaluateNight(
        day: LocalDate,
        bedtime: String,
        wakeTime: String,
        intervalMinutes: Int = DEFAULT_INTERVAL_MINUTES,
        zone: ZoneId = ZoneId.systemDefault(),
        nowMillis: Long = System.currentTimeMillis(),
    ): SleepAdherenceResult? {
        // An unparseable wake time yields null.
        val wakeMin = SleepAdherence.minutesSinceMidnight(wakeTime) ?: return null
        val naturalWakeAt = day.atStartOfDay(zone).plusMinutes(wakeMin.toLong()).toInstant().toEpochMilli()
        // The window ending at the wake time on day, even before it has come: the night in progress
        // is then inconclusive, never the previous night (which is the day before's).
        val window = SleepAdherence.completedWindow(bedtime, wakeTime, naturalWakeAt, zone) ?: return null
        val start = window.first
        // Inclusive last value plus one gives the exclusive end of the half-open range.
        val end = window.last + 1
        // Buckets still use the real current time, not asOf.
        val buckets = bucketsBetween(start, end, intervalMinutes, nowMillis)
        return SleepAdherence.evaluate(buckets, start, end, intervalMinutes, nowMillis)
    }

    /**
     * Sleep edges for the wake night of [day], built from [evaluateNight].
     *
     * A wake time at or before the fall-asleep time is malformed and is dropped.
     */
    fun nightEdges(
        day: LocalDate,
        bedtime: String,
        wakeTime: String,
        zone: ZoneId = ZoneId.systemDefault(),
        nowMillis: Long = System.currentTimeMillis(),
    ): NightEdgesRead? {
        val eval = evaluateNight(day, bedtime, wakeTime, zone = zone, nowMillis = nowMillis)
            ?: return null

        val fell = eval.fellAsleepAtMillis
        // A wake at or before the fall-asleep time becomes null, so nightEdges receives no wake
        // edge.
        val wake = eval.wokeUpAtMillis?.takeIf { woke ->
            !SleepPageHelpers.isWakeBeforeOrAtBed(woke, fell)
        }
        return SleepPageHelpers.nightEdges(fell, wake, bedtime, wakeTime, zone)
    }

    /**
     * If the monitoring service is NOT running but the log still holds an unclosed
     * watching-on span, close it. A no-op while the service is running.
     */
    fun repairWatchingLog() {
        // While the service runs, the open span is still live and must not be closed.
        if (ActivityMonitorService.isRunning) return
        store.closeOpenWatchingSpan()
    }

}
