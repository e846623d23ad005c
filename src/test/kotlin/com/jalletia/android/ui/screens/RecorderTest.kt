/*
 * Tests recording proof videos through MainActivity against TestBackend and GradingStub. Each test
 * signs the user recorder up and waits for Reading. record() opens the Record tab and accepts the
 * prompt if one is shown. It taps Record video and takes the ACTION_VIDEO_CAPTURE intent
 * Robolectric holds. Metadata and frames are registered for the file the camera was told to write,
 * and RESULT_OK is sent back. The tests then follow grading through verification_records rows,
 * HabitsViewModel's habits, RecordingsViewModel's job queue, GradingStub's call count and the
 * Recordings page.
 */
package com.jalletia.android.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalletia.android.MainActivity
import com.jalletia.android.data.verification.JobStatus
import com.jalletia.android.testing.TestBackend
import com.jalletia.android.testing.awaitApp
import com.jalletia.android.testing.settle
import java.io.File
import kotlin.time.Duration.Companion.seconds
import kotlinx.datetime.Clock
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import stubs.GradingStub

@Config(qualifiers = "w360dp-h1000dp")
@RunWith(AndroidJUnit4::class)
class RecorderTest {
    private val backend = TestBackend.start()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun signUp() {
        // FileProvider keeps the first test's app folders in a static cache; each test has new ones.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        TestBackend.signUpInApp(rule, "recorder")
        waitForText("Reading")
    }

    private fun waitForText(text: String, substring: Boolean = false) =
        rule.awaitApp { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reads the current habit list from the HabitsViewModel held by the activity.
     */
    private fun habits() = ViewModelProvider(rule.activity)[HabitsViewModel::class.java].habits.value

    /** Records from the Record tab and returns the camera intent; its result is given here, with [frames] frames in the video. */
    private fun record(frames: Int): Intent {
        // The Record tab is the clickable node with that description; the test waits for it, as it
        // may not be composed yet.
        val recordTab = hasContentDescription("Record") and hasClickAction()
        rule.awaitApp { rule.onAllNodes(recordTab).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(recordTab).performClick()
        if (rule.onAllNodesWithText("I agree").fetchSemanticsNodes().isNotEmpty()) rule.onNodeWithText("I agree").performClick()
        rule.onNodeWithText("Record video").performClick()
        rule.waitForIdle()
        val camera = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.action)
        // Frames are registered under cacheDir/recordings plus the output Uri's last segment, the
        // path this test expects the app to read the video from.
        val uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        video(File(rule.activity.cacheDir, "recordings/${uri.lastPathSegment}").path, frames)
        shadowOf(rule.activity).receiveResult(camera, Activity.RESULT_OK, Intent())
        rule.waitForIdle()
        return camera
    }

    /** A 12 s video at [movie] holding [frames] frames, as Robolectric's media retriever gives them. */
    private fun video(movie: String, frames: Int) {
        // Gives every video a duration of 12000 ms.
        ShadowMediaMetadataRetriever.addMetadata(movie, MediaMetadataRetriever.METADATA_KEY_DURATION, "12000")
        repeat(frames) {
            // Frame times are in microseconds, starting at 0.25 s and 0.5 s apart: three frames
            // sit at 250000, 750000 and 1250000.
            ShadowMediaMetadataRetriever.addFrame(movie, 250_000L + it * 500_000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
        }
    }

    @Test fun recordingIsGradedAndMarksTheHabitDone() {
        rule.onNodeWithText("Reading").performClick()
        rule.awaitApp { habits().isNotEmpty() }
        val camera = record(frames = 3)
        // EXTRA_DURATION_LIMIT is in seconds: Reading's 10 minutes give 10 * 60 = 600.
        assertEquals(10 * 60, camera.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0)) // the timer: Reading's 10 min
        val habitId = habits().single().id
        // Waits until the backend holds a verification record for this habit before reading its
        // ai_response.
        rule.awaitApp { backend.rows("verification_records").any { it["habit_id"]?.jsonPrimitive?.content == habitId } }
        val row = backend.rows("verification_records").single { it["habit_id"]?.jsonPrimitive?.content == habitId }
        assertTrue(row["ai_response"]!!.jsonPrimitive.content.startsWith("Stand-in grader"))
        rule.awaitApp { habits().single().isCompletedToday }

        // Home → the habit's detail → its recordings: the verdict with the grader's reasoning.
        rule.onNodeWithText("Reading").performClick()
        rule.onNodeWithText("Recordings").performClick()
        // The video held three frames, and the grader's reasoning on Recordings reports that
        // count.
        waitForText("3 frames received", substring = true)
    }

    /** A proof lasts from the camera's start to its result; brushing needs 2 minutes of it. */
    @Test fun brushingProofShorterThanTwoMinutesFailsAsTooShort() {
        rule.onNodeWithText("Brush Teeth").performClick()
        rule.awaitApp { habits().isNotEmpty() }
        rule.settle()
        val vm = ViewModelProvider(rule.activity)[RecorderViewModel::class.java]
        fun proof(seconds: Int) {
            val movie = File(rule.activity.cacheDir, "proof$seconds.mp4").apply { writeText("") }
            video(movie.path, frames = 3)
            // The start instant is set that many seconds in the past, so the proof lasts about
            // that long; the callback asserts it gets null.
            vm.handleRecorded(movie, Clock.System.now() - seconds.seconds) { assertNull(it) }
        }
        val jobs = ViewModelProvider(rule.activity)[RecordingsViewModel::class.java].queue.jobs
        // At 60 s the job still reaches VERIFIED, yet the habit stays undone because it is under
        // brushing's 2 minutes; 150 s then marks it done.
        proof(60)
        rule.awaitApp { jobs.value.any { it.status == JobStatus.VERIFIED } }
        rule.settle()
        assertFalse(habits().single().isCompletedToday)
        proof(150)
        rule.awaitApp { habits().single().isCompletedToday }
    }

    @Test fun withoutHabitsRecordingAsksForOne() {
        // No habit was added in this test, so the recording has nothing to be graded against.
        record(frames = 3)
        waitForText("Add a habit before recording — there's nothing to interpret this against.")
    }

    @Test fun gradingFailureShowsOnRecordingsAndRetryRunsItAgain() {
        rule.onNodeWithText("Reading").performClick()
        rule.awaitApp { habits().isNotEmpty() }
        // The single-frame recording is refused, and the three-frame one after it is graded and
        // writes its record.
        record(frames = 1) // the grader refuses a single frame
        record(frames = 3)
        val habitId = habits().single().id
        rule.awaitApp { backend.rows("verification_records").any { it["habit_id"]?.jsonPrimitive?.content == habitId } }
        // The refused job is tried again on each later drain (each start of the app), failing at the sixth.
        repeat(4) { rule.activityRule.scenario.recreate() }
        rule.onNodeWithText("Reading").performClick()
        rule.onNodeWithText("Recordings").performClick()
        waitForText("Couldn't interpret — tap to retry")
        rule.onNodeWithText("needs two frames or more", substring = true).assertExists()
        // Counts the grader's calls before Retry: the retry runs it exactly once more.
        val calls = GradingStub.calls
        rule.onNodeWithText("Retry verification").performClick()
        waitForText("Waiting to interpret (retrying)")
        assertEquals(calls + 1, GradingStub.calls)
    }
}
