package com.jalletia.android.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalletia.android.activity.ActivityBuckets
import com.jalletia.android.activity.ActivityRepository
import com.jalletia.android.activity.NightEdgesRead
import com.jalletia.android.activity.SleepAdherenceResult
import java.time.LocalDate
import java.time.ZoneId
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Per-day sleep reads. For each queried night date it resolves:
 *   - the night edges,
 *   - the shared [com.jalletia.android.activity.ActivityRepository
 *     .evaluateNight] verdict,
 *   - the awake spans and whether the day has any data.
 */
@HiltViewModel
class SleepViewModel @Inject constructor(
    private val activity: ActivityRepository,
) : ViewModel() {

    data class DayRead(
        /** Night edges for the day. Null = no evidence. */
        val edges: NightEdgesRead?,
        /** The shared night verdict. */
        val verdict: SleepAdherenceResult?,
        /** Awake spans relative to the day's midnight. */
        val awakeSpans: List<Pair<Double, Double>> = emptyList(),
        /** Whether any bucket of this day has data. */
        val hasAnyData: Boolean = false,
    )

    private val _days = MutableStateFlow<Map<LocalDate, DayRead>>(emptyMap())
    val days: StateFlow<Map<LocalDate, DayRead>> = _days.asStateFlow()

    // Whether activity tracking is on.
    private val _monitoring = MutableStateFlow(false)
    val monitoring: StateFlow<Boolean> = _monitoring.asStateFlow()

    init {
        // Repair the watching log first, then resolve the monitoring state.
        viewModelScope.launch {
            // The watching log is repaired before the tracking switch is read.
            withContext(Dispatchers.IO) { activity.repairWatchingLog() }
            refreshMonitoringState()
        }
    }

    /** Reads the tracking switch on IO and publishes it. */
    fun refreshMonitoringState() {
        viewModelScope.launch {
            val on = withContext(Dispatchers.IO) { activity.isTrackingOn() }
            _monitoring.value = on
        }
    }

    /** Load one night's read. Skips dates already computed unless [force].
     *  After the first read, other devices are refreshed on IO and the day
     *  is re-read only if that refresh reports a change. */
    fun load(day: LocalDate, bedtime: String, wakeTime: String, force: Boolean = false) {
        // This check runs before the launch, so two calls made before the first read lands will
        // both compute the day; the merge loops keep both results.
        if (!force && _days.value.containsKey(day)) return
        viewModelScope.launch {
            // Atomic merge with a fresh `read()` per attempt, so a concurrent
            // load's update is not clobbered.
            while (true) {
                val prev = _days.value
                // The read runs again on every retry, so a merge never writes a result computed
                // against an older map; `+` builds a new map and leaves `prev` untouched.
                if (_days.compareAndSet(prev, prev + (day to read(day, bedtime, wakeTime)))) break
            }
            // The first read is already published, so the screen shows local data without waiting
            // on this refresh.
            val changed = withContext(Dispatchers.IO) { activity.refreshOtherDevices(day) }
            // An unchanged refresh keeps the first read.
            if (!changed) return@launch
            while (true) {
                val prev = _days.value
                if (_days.compareAndSet(prev, prev + (day to read(day, bedtime, wakeTime)))) break
            }
        }
    }

    private suspend fun read(
        day: LocalDate,
        bedtime: String,
        wakeTime: String,
    ): DayRead = withContext(Dispatchers.IO) {
        val buckets = activity.buckets(day)
        // Midnight in the device's current zone, so on a daylight-saving change the day is 23 or
        // 25 hours long.
        val dayStartMs = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val edges = activity.nightEdges(day, bedtime, wakeTime)
        val verdict = activity.evaluateNight(day, bedtime, wakeTime)
        DayRead(
            edges,
            verdict,
            awakeSpans = ActivityBuckets.awakeSpans(buckets, dayStartMs),
            hasAnyData = buckets.any { it.hasData },
        )
    }

    /** Drop every cached read, so the next `load` recomputes. */
    fun invalidate() { _days.value = emptyMap() }
}
