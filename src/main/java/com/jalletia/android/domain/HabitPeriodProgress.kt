package com.jalletia.android.domain

import com.jalletia.android.activity.SleepAdherence
import com.jalletia.android.activity.SleepGoalSummary
import com.jalletia.android.data.FriendVerificationRecordRow
import com.jalletia.android.filter.FilterDeviceStatus
import com.jalletia.android.filter.FilterStatusEvent
import com.jalletia.android.filter.FilterStatusTimeline
import com.jalletia.android.ui.components.HabitObjectKind
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Rolls a habit's day-by-day story up into a period ([HabitPeriod]) — how
 * many of the period's days did it hold?
 *
 * All pure: a date window of `period.days` days ending today, each day
 * judged from the verification records (`habit_id` + verified), except:
 * - tech-use habits score off the filter status timeline, not records.
 * - sleep habits score off a goal-credit map, not records.
 *
 * Days before a habit existed are skipped, so a days-old habit isn't
 * charged for weeks it couldn't have done.
 */
object HabitPeriodProgress {

    /** The [period]'s days ending [today], oldest first. */
    fun days(period: HabitPeriod, today: LocalDate = LocalDate.now()): List<LocalDate> =
        (period.days - 1 downTo 0).map { daysAgo -> today.minusDays(daysAgo.toLong()) }

    /**
     * The local days each (lowercased) habit id was verified on, from
     * verification rows.
     */
    fun doneByDay(
        records: List<FriendVerificationRecordRow>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Map<LocalDate, Set<String>> = buildMap<LocalDate, MutableSet<String>> {
        for (record in records) {
            // Unverified rows never count, and rows without a habit id are skipped.
            if (!record.isVerified) continue
            val habitId = record.habitId?.lowercase() ?: continue
            // The day is taken in zone, so a record late in the local evening counts on that local
            // day whatever its UTC date.
            val day = Instant.ofEpochMilli(record.timestamp.toEpochMilliseconds()).atZone(zone).toLocalDate()
            // Several records for one habit on one day collapse into a single entry.
            getOrPut(day) { mutableSetOf() }.add(habitId)
        }
    }

    /**
     * The period's progress for [habits]. [filterEvents] + [filterDevices]
     * score tech-use habits off the filter status timeline; [sleepCredits]
     * scores sleep habits off goal credits. [nowSeconds] is handed to the
     * filter timeline as the present.
     */
    fun scores(
        habits: List<PeriodHabit>,
        records: List<FriendVerificationRecordRow>,
        period: HabitPeriod,
        filterEvents: List<FilterStatusEvent> = emptyList(),
        filterDevices: List<FilterDeviceStatus> = emptyList(),
        sleepCredits: Map<LocalDate, Double> = emptyMap(),
        nightDriftPhrase: String? = null,
        today: LocalDate = LocalDate.now(),
        nowSeconds: Long = System.currentTimeMillis() / 1000,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<HabitPeriodScore> {
        val window = days(period, today)
        val done = doneByDay(records, zone)
        return habits.map { habit ->
            // Only score days on/after the habit started — creating a
            // habit today reads "0 of 1", not "0 of 30".
            val days = window.filter { day ->
                val start = habit.startedTrackingAt
                // The start's own local day is kept; only days strictly before it drop. Example:
                // started yesterday, WEEK scores 2 of 7.
                start == null ||
                    !Instant.ofEpochMilli(start.toEpochMilliseconds())
                        .atZone(zone).toLocalDate().isAfter(day)
            }
            // A start later than today leaves no days, so the score is unavailable with 0 scored;
            // this also keeps the averages below from dividing by zero.
            if (days.isEmpty()) return@map HabitPeriodScore(
                habit = habit, daysHeld = 0, daysEligible = 0, daysInPeriod = window.size,
                isUnknown = true,
            )
            when (habit.kind) {
                HabitObjectKind.TECH_USE -> {
                    // Any event at all turns scoring on; days the events don't cover then count as
                    // not held.
                    if (filterEvents.isEmpty()) {
                        // No device data at all → honest empty, not a zero score.
                        HabitPeriodScore(
                            habit = habit, daysHeld = 0, daysEligible = days.size, daysInPeriod = window.size,
                            isUnknown = true,
                        )
                    } else {
                        // Each day is measured from its local midnight in zone, with nowSeconds as
                        // the present for every day.
                        val offPerDay = days.map { day ->
                            FilterStatusTimeline.dayOffSeconds(
                                filterEvents, filterDevices, dayStartSeconds(day, zone), nowSeconds,
                            ).toDouble()
                        }
                        val coveredPerDay = days.map { day ->
                            FilterStatusTimeline.dayCoverage(
                                filterEvents, filterDevices, dayStartSeconds(day, zone), nowSeconds,
                            )
                        }
                        HabitPeriodScore(
                            habit = habit,
                            // A day counts as held when the filter covered (almost) all of it.
                            daysHeld = coveredPerDay.count { it >= 0.999 },
                            daysEligible = days.size,
                            daysInPeriod = window.size,
                            avgFilterOffSeconds = offPerDay.sum() / days.size,
                            avgFilterCoverage = coveredPerDay.sum() / days.size,
                        )
                    }
                }
                HabitObjectKind.SLEEP -> {
                    // An empty map means no data; in a non-empty map, days with no entry count as
                    // missed.
                    if (sleepCredits.isEmpty()) {
                        HabitPeriodScore(
                            habit = habit, daysHeld = 0, daysEligible = days.size, daysInPeriod = window.size,
                            isUnknown = true,
                        )
                    } else {
                        HabitPeriodScore(
                            habit = habit,
                            daysHeld = days.count { (sleepCredits[it] ?: 0.0) >= 0.5 },
                            daysEligible = days.size,
                            daysInPeriod = window.size,
                            nightDrift = nightDriftPhrase,
                        )
                    }
                }
                else -> {
                    // Ids in done are lowercased by doneByDay, so habit.id must be lowercase to
                    // match.
                    val doneDays = days.count { day -> done[day]?.contains(habit.id) == true }
                    HabitPeriodScore(
                        habit = habit,
                        daysHeld = doneDays,
                        daysEligible = days.size,
                        daysInPeriod = window.size,
                    )
                }
            }
        }
    }

    /** Epoch seconds of [day]'s start in [zone]. */
    fun dayStartSeconds(day: LocalDate, zone: ZoneId = ZoneId.systemDefault()): Long =
        day.atStartOfDay(zone).toEpochSecond()

    /**
     * The night-drift phrase for the sleep row: the badge runs on the open
     * (bed) edge, falling back to the close (wake) edge when the bed edge is
     * on goal. Null when either edge is missing.
     */
    fun nightDriftPhrase(bedEdge: SleepGoalSummary.Edge?, wakeEdge: SleepGoalSummary.Edge?): String? {
        if (bedEdge == null || wakeEdge == null) return null
        // The bed edge wins; the wake edge is used only when bed is on goal.
        val edge = if (bedEdge.isOnGoal) wakeEdge else bedEdge
        return SleepGoalSummary.driftPhrase(edge)
    }

    /**
     * A sleep habit's own schedule `(bed, wake)`, straight off its rule
     * config + name. Null unless the name is a sleep habit AND the config
     * carries a valid `bed-wake` pair.
     */
    fun sleepScheduleFrom(name: String, configValue: String?): Pair<String, String>? {
        if (!isSleepName(name)) return null
        // limit = 2 splits at the first dash only: "22:30-06:30" gives "22:30" and "06:30".
        val parts = configValue?.split("-", limit = 2) ?: return null
        if (parts.size != 2) return null
        // Parsing here only validates; the raw strings are what's returned.
        SleepAdherence.minutesSinceMidnight(parts[0]) ?: return null
        SleepAdherence.minutesSinceMidnight(parts[1]) ?: return null
        return parts[0] to parts[1]
    }

    // MARK: - Private

    private fun isSleepName(name: String): Boolean {
        val lower = name.lowercase()
        // Matching is a case-insensitive substring test on the name.
        return lower.contains("sleep") || lower.contains("wake up")
    }
}
