/*
 * Checks how markCompleted changes a streak of 3 depending on when the habit was last completed. A
 * last completion yesterday at noon makes today's completion raise the streak to 4. A last
 * completion three days ago restarts the streak at 1. Using noon in the system time zone keeps
 * each date clear of midnight.
 */
package com.jalletia.android.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalletia.android.testing.TestBackend
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.minus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HabitStreakTest {
    @Test fun streakGrowsOnConsecutiveDaysAndStartsAgainAfterAGap() = runBlocking {
        val client = TestBackend.client()
        val repo = HabitRepository(LocalHabitStore(ApplicationProvider.getApplicationContext(), Json), client, AuthRepository(client))
        val tz = TimeZone.currentSystemDefault()
        val today = Clock.System.now().toLocalDateTime(tz).date
        fun noon(daysAgo: Int) = today.minus(daysAgo, DateTimeUnit.DAY).atTime(12, 0).toInstant(tz)
        suspend fun streakAfterCompleting(lastDaysAgo: Int): Int {
            val video = VerificationMethod("video", "Record a video", "video.fill", VerificationType.VIDEO)
            // The id is derived from lastDaysAgo, so the two cases are separate entries in
            // repo.habits.
            val habit = UserHabit(id = "h$lastDaysAgo", templateName = "Reading", icon = "", color = "", configValue = "",
                verificationMethod = video, streak = 3, lastCompletedDate = noon(lastDaysAgo))
            repo.markCompleted(habit, VerificationAttempt("a", noon(0), VerificationType.VIDEO, VerificationAttemptSource.VIDEO_AI, true, ""))
            return repo.habits.value.single { it.id == habit.id }.streak
        }
        assertEquals(4, streakAfterCompleting(1))
        assertEquals(1, streakAfterCompleting(3))
    }
}
