/*
 * Evaluates two nights under a 23:00–07:00 window in UTC at 06:00 of the test day, with no
 * recorded activity. The night that wakes on the test day ends at 07:00, so it is still running.
 * The previous day's night is over and is inconclusive only for lack of data.
 */
package com.jalletia.android.activity

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalletia.android.data.AuthRepository
import com.jalletia.android.data.SupabaseConfig
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class EvaluateNightTest {
    /** Before the wake time a day's own night is still running; the night before belongs to the day before. */
    @Test fun aNightIsCreditedToItsWakeDayOnly() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val client = SupabaseConfig.create()
        val repo = ActivityRepository(ctx, DeviceDaysStore(ctx, client, AuthRepository(client)))
        val today = LocalDate.of(2026, 3, 10)
        val sixAm = today.atTime(6, 0).toInstant(ZoneOffset.UTC).toEpochMilli()
        // The evaluateNight result is nullable, so the !! makes the test fail at this call rather
        // than on a missing reason.
        fun night(day: LocalDate) = repo.evaluateNight(day, "23:00", "07:00", zone = ZoneOffset.UTC, nowMillis = sixAm)!!
        assertEquals("Window hasn't finished yet", night(today).inconclusiveReason)
        assertEquals("Not enough activity data for the window", night(today.minusDays(1)).inconclusiveReason)
    }
}
