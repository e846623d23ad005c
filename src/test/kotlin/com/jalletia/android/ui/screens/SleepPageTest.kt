/*
 * Tests the Sleep habit's page with the default time zone moved so local time is near noon, which
 * makes the night ending today already over. The first test turns activity tracking on from the
 * page and runs ActivityMonitorService by hand with a step counter sensor and a screen-off
 * broadcast. It checks the files and ActivityStore edges, then stops the service from its
 * notification and from the switch. The second writes a still night into ActivityStore and inserts
 * another device's device_days rows for the night before. It then checks the page's grades, this
 * device's own upload and a goal change saved to habits.
 */
package com.jalletia.android.ui.screens

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalletia.android.MainActivity
import com.jalletia.android.activity.ActivityMonitorService
import com.jalletia.android.activity.ActivityStore
import com.jalletia.android.activity.DeviceDayClaims
import com.jalletia.android.data.AuthRepository
import com.jalletia.android.filter.FilterDeviceId
import com.jalletia.android.testing.TestBackend
import com.jalletia.android.testing.awaitApp
import io.github.jan.supabase.postgrest.postgrest
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(AndroidJUnit4::class)
class SleepPageTest {
    companion object {
        /**
         * Read when the companion loads, before noonHere changes it, so zoneBack can restore it
         * after all tests.
         */
        private val zoneBefore = TimeZone.getDefault()

        // Local time near noon, so the default 22:30-07:00 night ending today is over whenever this runs.
        @JvmStatic @BeforeClass fun noonHere() {
            // The offset is 12 minus the UTC hour: at 03:xx UTC it is +9 and at 20:xx UTC it is
            // -8, local 12:xx either way; it always falls within -11..+12.
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).hour)))
            TestBackend.start()
        }

        @JvmStatic @AfterClass fun zoneBack() = TimeZone.setDefault(zoneBefore)
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Per-instance fields are read after noonHere, so zone and today follow the moved default.
     */
    private val zone = ZoneId.systemDefault()
    private val today = LocalDate.now(zone)

    /** The default goal's night ending at 07:00 on [day], in epoch seconds. */
    private fun night(day: LocalDate) =
        day.minusDays(1).atTime(22, 30).atZone(zone).toEpochSecond() until day.atTime(7, 0).atZone(zone).toEpochSecond()

    private fun waitFor(text: String) = compose.awaitApp { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Pauses and resumes the app; true if that started the activity monitor. */
    private fun resumeStartsMonitor(): Boolean {
        // Going down to STARTED pauses the activity, and going back to RESUMED runs whatever the
        // app does on resume.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Drains the started services and reports whether any of them was ActivityMonitorService;
        // the queue is left empty either way.
        return generateSequence { shadowOf(app).nextStartedService }
            .any { it.component?.className == ActivityMonitorService::class.java.name }
    }

    /** Opens the Sleep habit, added from Home's template picker. */
    private fun openSleepPage() {
        waitFor("Choose one to get started")
        // Sleep is clicked twice: first in the picker, which adds it, then in Home's list once the
        // picker's prompt is gone, to open its page.
        compose.onNodeWithText("Sleep").performClick()
        compose.awaitApp { compose.onAllNodesWithText("Choose one to get started").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Sleep").performClick()
        waitFor("Activity tracking")
    }

    @Test fun trackingFromThePageRecordsStepsAndScreenAndStops() {
        // Permission, system feature and a registered TYPE_STEP_COUNTER sensor are all set up
        // before sign-up, so the service has a counter to listen to.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true)
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        shadowOf(sensors).addSensor(counter)
        TestBackend.signUpInApp(compose)
        openSleepPage()

        // One click saves tracking as enabled and starts the service; the service is then created
        // and started with the intent the app sent.
        compose.onNode(isToggleable()).performClick()
        assertTrue(ActivityMonitorService.isEnabled(app))
        val started = shadowOf(app).nextStartedService
        assertEquals(ActivityMonitorService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(ActivityMonitorService::class.java, started).create().startCommand(0, 1)
        compose.awaitApp { ActivityStore(app).screenEdges().isNotEmpty() }
        // Once the service has recorded a screen edge, it gets one step count of 4321 at timestamp
        // 1.
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(counter).setValues(floatArrayOf(4321f)).setTimestamp(1).build(),
        )
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // Runs the main looper so the broadcast and sensor event are handled before the files are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        // The last line of the step samples file must end with the count 4321.
        assertTrue(File(app.filesDir, "activity_step_samples.csv").readText().trim().endsWith(",4321"))
        assertFalse(ActivityStore(app).screenEdges().last().on)
        assertTrue(ActivityStore(app).watchingEdges().last().on)
        // The foreground notification's Stop ends the service; tracking stays on for the next resume.
        val stop = shadowOf(service.get()).lastForegroundNotification.actions.single { it.title == "Stop" }.actionIntent
        // The Stop action's saved intent goes to the same service as start id 2; the service stops
        // itself, yet isEnabled stays true, so the next resume starts it again.
        service.withIntent(shadowOf(stop).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(resumeStartsMonitor())

        // Switching off clears isEnabled and stops the service, and a resume no longer starts it.
        compose.onNode(isToggleable()).performClick()
        assertFalse(ActivityMonitorService.isEnabled(app))
        assertEquals(ActivityMonitorService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertFalse(resumeStartsMonitor())
        service.destroy()
    }

    @Test fun nightsGradedFromThisAndOtherDevicesDaysUploadedAndGoalSaved() {
        // This device watched a still night ending today (written to the monitor's own files).
        val store = ActivityStore(app)
        val still = night(today)
        store.recordWatching(true, still.first - 3600)
        // Samples every 600 s from one hour before the night until 10 minutes after: 30599 + 4200
        // = 34799 s gives 58 samples.
        for (at in still.first - 3600..still.last + 600 step 600) store.recordSample(at, 1, 5000)
        store.recordWatching(false, still.last + 600)
        val email = TestBackend.signUpInApp(compose)
        // Another device of the account walked through the night before.
        val client = TestBackend.client()
        val auth = AuthRepository(client).apply { runBlocking { signIn(email, TestBackend.PASSWORD) } }
        val restless = night(today.minusDays(1))
        // The other night spans one or more day keys; each gets a row whose 96 quarter-hour slots,
        // 96 * 900 = 86400 s, start at its day start.
        val rows = DeviceDayClaims.dayKeysCovering(restless.first * 1000, restless.last * 1000).map { key ->
            val dayStart = DeviceDayClaims.dayStartMillis(key)!! / 1000
            buildJsonObject {
                put("user_id", auth.currentUserId())
                put("device_id", "other-phone")
                put("platform", "android")
                put("day", key)
                // A slot holds 300 when its start lies inside the night, and JSON null otherwise.
                put("steps_quarter", JsonArray(List(96) { i -> if (dayStart + i * 900 in restless) JsonPrimitive(300) else JsonNull }))
            }
        }
        runBlocking { client.postgrest["device_days"].insert(rows) }

        openSleepPage()
        // Last night, from this device's own data, must show Hit.
        waitFor("Hit")
        compose.awaitApp {
            // Waits until this device's own device_days rows, keyed by FilterDeviceId.current,
            // reached the backend.
            TestBackend.stub.rows("device_days").any { it["device_id"] == JsonPrimitive(FilterDeviceId.current(app)) }
        }
        // onFirst is used because a day number can show more than once; the day before must show
        // Missed, and tomorrow Inconclusive.
        compose.onAllNodesWithText("${today.minusDays(1).dayOfMonth}").onFirst().performClick()
        waitFor("Missed")
        compose.onAllNodesWithText("${today.plusDays(1).dayOfMonth}").onFirst().performClick()
        waitFor("Inconclusive")

        // One + moves bedtime from 22:30 to 22:45, saved in habits as config_value 22:45-07:00.
        compose.onAllNodesWithText("+").onFirst().performClick()
        compose.awaitApp {
            TestBackend.stub.rows("habits").any { it["config_value"] == JsonPrimitive("22:45-07:00") }
        }
        waitFor("22:45")
    }
}
