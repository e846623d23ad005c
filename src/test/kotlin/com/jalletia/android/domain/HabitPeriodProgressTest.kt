/*
 * Checks the weekly score of one habit at a time for a fixed day in UTC, with the clock at the end
 * of that day. Ordinary habits count days with a verified record since tracking began, and sleep
 * counts days with a full goal credit. Tech use counts days the filter stayed on and averages the
 * off time and coverage. The cases also show when a score is unknown.
 */
package com.jalletia.android.domain

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalletia.android.activity.SleepGoalSummary
import com.jalletia.android.data.FriendVerificationRecordRow
import com.jalletia.android.filter.FilterStatusEvent
import com.jalletia.android.ui.components.HabitObjectKind
import kotlinx.datetime.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.ZoneOffset

// JalleTiaApp is not in the build yet (app/excluded-sources.txt); a plain Application hosts this test until it is.
@Config(application = android.app.Application::class)
@RunWith(AndroidJUnit4::class)
class HabitPeriodProgressTest {
    private val utc = ZoneOffset.UTC
    private val today = LocalDate.of(2024, 3, 10)
    /**
     * This is today's midnight in epoch seconds; scores runs with now one day later, at the end of
     * today.
     */
    private val todayStart = today.atStartOfDay(utc).toEpochSecond()

    private fun scores(habit: PeriodHabit, records: List<FriendVerificationRecordRow> = emptyList(),
                       events: List<FilterStatusEvent> = emptyList(), credits: Map<LocalDate, Double> = emptyMap()) =
        HabitPeriodProgress.scores(listOf(habit), records, HabitPeriod.WEEK, events, sleepCredits = credits,
            nightDriftPhrase = "42 min late", today = today, nowSeconds = todayStart + 86_400, zone = utc).single()

    @Test fun ordinaryHabitCountsVerifiedDaysSinceItStarted() {
        val habit = PeriodHabit("h1", "Reading", HabitObjectKind.READING, Instant.parse("2024-03-08T12:00:00Z"))
        fun record(at: String, habitId: String = "h1", verified: Boolean = true) =
            FriendVerificationRecordRow(at, habitId, Instant.parse(at), verified)
        // The start-day record counts even though it is filed under H1 and is timed before the
        // 12:00 start. The next day's record is unverified, today's two records make one day, and
        // the oldest record falls before tracking began. The result is 2 held out of 3 eligible
        // days.
        val score = scores(habit, listOf(
            record("2024-03-08T10:00:00Z", habitId = "H1"), record("2024-03-09T10:00:00Z", verified = false),
            record("2024-03-10T08:00:00Z"), record("2024-03-10T09:00:00Z"), record("2024-03-05T09:00:00Z"),
        ))
        assertEquals(Triple(2, 3, 7), Triple(score.daysHeld, score.daysEligible, score.daysInPeriod))
        assertEquals("2 of 3 days", score.caption)
        // A habit that starts after today has no day to score.
        val later = scores(habit.copy(startedTrackingAt = Instant.parse("2024-03-11T00:00:00Z")))
        assertTrue(later.isUnknown)
        assertEquals(0, later.daysEligible)
    }

    @Test fun sleepHabitScoresGoalCreditsAndCarriesTheDrift() {
        val habit = PeriodHabit("s", "Sleep", HabitObjectKind.SLEEP)
        // Only a full credit holds a day, so yesterday's 1.0 counts and today's 0.4 does not. With
        // no start given, all 7 days are eligible.
        val score = scores(habit, credits = mapOf(today.minusDays(1) to 1.0, today to 0.4))
        assertEquals(Triple(1, 7, 7), Triple(score.daysHeld, score.daysEligible, score.daysInPeriod))
        assertEquals("42 min late", score.todayDetailLabel)
        assertTrue(scores(habit).isUnknown)
        val late = SleepGoalSummary.Edge.Late(42)
        // The first edge is phrased unless it is on goal; in that case the second edge is used.
        assertEquals("42 min late", HabitPeriodProgress.nightDriftPhrase(SleepGoalSummary.Edge.OnGoal, late))
        assertEquals("1.5 hrs early", HabitPeriodProgress.nightDriftPhrase(SleepGoalSummary.Edge.Early(90), late))
    }

    @Test fun techUseHabitScoresFilterCoverageAndOffTime() {
        val habit = PeriodHabit("t", "Healthy Tech Use", HabitObjectKind.TECH_USE, Instant.parse("2024-03-09T00:00:00Z"))
        fun event(at: Long, on: Boolean) = FilterStatusEvent("d1", "android", at, on)
        val score = scores(habit, events = listOf(
            event(todayStart - 86_400, true), event(todayStart + 3600, false), event(todayStart + 7200, true),
        ))
        // Yesterday the filter was on all day, so that day is held. Today it was off from 01:00 to
        // 02:00, so today is not held.
        assertEquals(Triple(1, 2, 7), Triple(score.daysHeld, score.daysEligible, score.daysInPeriod))
        // The average off time is (0 + 3600) / 2 = 1800 s, captioned as 30m a day.
        assertEquals(1800.0, score.avgFilterOffSeconds!!, 0.001)
        // Coverage averages yesterday's full day, 1.0, with today's 23 of 24 hours.
        assertEquals((1.0 + 23.0 / 24) / 2, score.avgFilterCoverage!!, 0.0001)
        assertEquals("filter off 30m a day", score.caption)
        assertTrue(scores(habit).isUnknown)
    }
}
