/*
 * Exercises the sleep rules as plain functions on hand-built data. The cases cover turning step
 * samples and screen and watching edges into time buckets, grading a night from its buckets, and
 * finding the last completed window. They also cover phrasing drift from a goal time and merging
 * other devices' day rows into buckets. All times are UTC offsets from midnight of one test day.
 */
package com.jalletia.android.activity

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.time.ZoneOffset
import java.time.ZonedDateTime

// JalleTiaApp is not in the build yet (app/excluded-sources.txt); a plain Application hosts this test until it is.
@Config(application = android.app.Application::class)
@RunWith(AndroidJUnit4::class)
class SleepRulesTest {
    private val utc = ZoneOffset.UTC
    /**
     * This is midnight of the test day in epoch milliseconds, and every time in the file is an
     * offset from it; min is one minute in milliseconds.
     */
    private val day = ZonedDateTime.of(2024, 3, 10, 0, 0, 0, 0, utc).toInstant().toEpochMilli()
    private val min = 60_000L

    /** An 8 h night of 5-minute buckets from [start]: the first [withData] have data, [active] have steps. */
    private fun night(start: Long, active: Set<Int> = emptySet(), withData: Int = 96) = (0 until 96).map { i ->
        ActivityBucket(i, start + i * 5 * min, start + (i + 1) * 5 * min, if (i in active) 10 else 0, i < withData)
    }

    @Test fun bucketsSpreadStepsOverTimeAndNeedHalfCoverage() {
        val s = day / 1000
        val buckets = ActivityBuckets.build(
            samples = listOf(
                ActivityStore.Sample(s, 1, 100), ActivityStore.Sample(s + 1800, 1, 400),
                ActivityStore.Sample(s + 2000, 2, 5), // after a reboot: no delta across it
            ),
            watchingEdges = listOf(ActivityStore.Edge(s, true), ActivityStore.Edge(s + 2400, false)),
            screenEdges = listOf(ActivityStore.Edge(s + 900, true), ActivityStore.Edge(s + 1020, false)),
            startMillis = day, endMillis = day + 60 * min, intervalMinutes = 15, nowMillis = day + 50 * min,
        )
        // Bucket 2 (30–45 min) is watched until 40 min, 10 of its 15 minutes, so it counts as
        // having data. Bucket 3 (45–60 min) starts after watching ended, and now is at 50 min.
        assertEquals(listOf(true, true, true, false), buckets.map { it.hasData })
        // Cumulative steps go from 100 to 400 over the first 1800 s, giving 300 steps split 150
        // per 15-minute bucket. The sample whose second field changes to 2 starts a new count, so
        // bucket 2 gets nothing.
        assertEquals(listOf(150, 150, 0, 0), buckets.map { it.steps })
        // The screen is on from 900 s to 1020 s, 120 s inside bucket 1. Bucket 3 has no data, so
        // its unlocked time is null rather than 0.
        assertEquals(listOf(0, 120, 0, null), buckets.map { it.unlockedSeconds })
    }

    @Test fun nightIsHitMissOrInconclusive() {
        // w is 22:00 on the test day. grade evaluates w to w + 8 h in 5-minute buckets, by default
        // an hour after the window ends.
        val w = day + 22 * 60 * min
        fun grade(b: List<ActivityBucket>, now: Long = w + 9 * 60 * min) =
            SleepAdherence.evaluate(b, w, w + 8 * 60 * min, 5, now)

        // 20 minutes awake in a row is tolerated, and the stir is bridged into the night's sleep.
        val hit = grade(night(w, active = (40..43).toSet()))
        assertTrue(hit.isConclusive && hit.hit)
        assertEquals(20, hit.longestActiveRunMinutes)
        assertEquals(w, hit.fellAsleepAtMillis)
        // 25 minutes in a row misses; so do 65 scattered minutes.
        assertFalse(grade(night(w, active = (40..44).toSet())).hit)
        // Every fifth bucket from 0 to 60 gives 13 buckets, 65 active minutes. No run is longer
        // than 5 minutes, so the miss comes from the total alone.
        val scattered = grade(night(w, active = (0 until 65 step 5).toSet()))
        assertEquals(65, scattered.totalActiveMinutes)
        assertFalse(scattered.hit)
        // Too little data, or a window not over yet, gives no verdict.
        assertEquals("Not enough activity data for the window", grade(night(w, withData = 70)).inconclusiveReason)
        // A now of w + 7 h is before the window's end at w + 8 h.
        assertEquals("Window hasn't finished yet", grade(night(w), now = w + 7 * 60 * min).inconclusiveReason)
    }

    @Test fun completedWindowIsTheLastNightThatEnded() {
        val at8 = day + 8 * 60 * min
        // At 08:00 the last window that ended ran from 23:00 the evening before to 07:00 today,
        // that is from −1 h to +7 h around midnight.
        assertEquals(day - 60 * min until day + 7 * 60 * min, SleepAdherence.completedWindow("23:00", "07:00", at8, utc))
        val at6 = day + 6 * 60 * min
        // At 06:00 today's window is still open, so the result is the night before it: −25 h to
        // −17 h.
        assertEquals(day - 25 * 60 * min until day - 17 * 60 * min, SleepAdherence.completedWindow("23:00", "07:00", at6, utc))
        // A window that starts after midnight lies wholly within the day.
        assertEquals(day + 60 * min until day + 7 * 60 * min, SleepAdherence.completedWindow("01:00", "07:00", at8, utc))
        // An hour of 25, and a start equal to the end, both give null.
        assertNull(SleepAdherence.completedWindow("25:00", "07:00", at8, utc))
        assertNull(SleepAdherence.completedWindow("07:00", "07:00", at8, utc))
    }

    @Test fun goalSummaryWrapsDeltasAndPhrasesDrift() {
        // Deltas wrap across midnight. An actual time of 00:15 against a 23:00 goal is 75 min
        // late, and 23:45 against 00:15 is 30 min early.
        assertEquals(75, SleepGoalSummary.signedDeltaMinutes("23:00", day + 15 * min, utc))
        assertEquals(-30, SleepGoalSummary.signedDeltaMinutes("00:15", day - 15 * min, utc))
        // A difference of 15 min early still counts as on goal, while 16 min late does not.
        assertEquals(SleepGoalSummary.Edge.OnGoal, SleepGoalSummary.edge(-15))
        assertEquals(SleepGoalSummary.Edge.Late(16), SleepGoalSummary.edge(16))
        assertEquals(SleepGoalSummary.Edge.Early(30), SleepGoalSummary.edge(-30))
        // Drift phrases round to hours once past an hour: 90 min gives 1.5 hrs and 62 min gives 1
        // hr. Under an hour the phrase stays in minutes, while offsetPhrase writes 90 min as 1h
        // 30m.
        assertEquals("1.5 hrs late", SleepGoalSummary.driftPhrase(SleepGoalSummary.Edge.Late(90)))
        assertEquals("1 hr early", SleepGoalSummary.driftPhrase(SleepGoalSummary.Edge.Early(62)))
        assertEquals("42 min late", SleepGoalSummary.driftPhrase(SleepGoalSummary.Edge.Late(42)))
        assertEquals("1h 30m too early", SleepGoalSummary.offsetPhrase(SleepGoalSummary.Edge.Early(90)))
        assertEquals(480, SleepGoalSummary.sleepDurationMinutes("23:00", "07:00"))
        // A start equal to the end is read as a full day, 1440 minutes, not 0.
        assertEquals(1440, SleepGoalSummary.sleepDurationMinutes("07:00", "07:00"))
    }

    @Test fun otherDevicesDaysMergeMaxWinsAndOverlayBuckets() {
        // Rows for one day merge slot by slot with the larger value winning, so 100 against 1200
        // gives 1200, and a slot no row fills stays null. The day written in another format is
        // dropped, and a day holding only nulls yields no entry at all.
        val days = DeviceDayClaims.rowsToDays(listOf(
            DeviceDayClaims.Row("2024-03-10", unlockedSeconds = listOf(100, null), stepsQuarter = listOf(null, 20)),
            DeviceDayClaims.Row("2024-03-10", unlockedSeconds = listOf(1200)),
            DeviceDayClaims.Row("10/03/2024", unlockedSeconds = listOf(5)),
            DeviceDayClaims.Row("2024-03-11", unlockedSeconds = listOf(null)),
        ))
        assertEquals(listOf("2024-03-10"), days.map { it.key })
        assertEquals(listOf(1200, null), days.single().unlockedSeconds.take(2))

        val quarter = 15 * min
        val buckets = listOf(
            ActivityBucket(0, day, day + quarter, 0, hasData = false),
            ActivityBucket(1, day + quarter, day + 2 * quarter, 50, hasData = true, unlockedSeconds = 0),
            ActivityBucket(2, day + 2 * quarter, day + 3 * quarter, 0, hasData = false),
        )
        val claim = days.single().copy(unlockedSeconds = listOf(1200, null, 300))
        // The claim gives 1200 s for block 0, null for block 1 and 300 s for block 2. Now is at
        // the end of block 1, so block 2 is not yet reached and comes back unchanged.
        val merged = DeviceDayClaims.overlay(buckets, listOf(claim), nowMillis = day + 2 * quarter)
        // A claimed block counts as watched, its unlocked time clamped to the block's 900 s.
        assertEquals(ActivityBucket(0, day, day + quarter, 0, hasData = true, unlockedSeconds = 900), merged[0])
        assertEquals(50, merged[1].steps)
        assertEquals(buckets[2], merged[2])

        // A day can instead carry hourly steps. Its second hourly slot, covering 1–2 h, sets a
        // bucket spanning that hour to 500 steps.
        val hour = DeviceDayClaims.Day("2024-03-10", day, emptyList(), emptyList(), stepsHourly = listOf(null, 500))
        val hourBucket = ActivityBucket(0, day + 60 * min, day + 120 * min, 0, hasData = true)
        assertEquals(500, DeviceDayClaims.overlay(listOf(hourBucket), listOf(hour), day + 180 * min).single().steps)
    }
}
