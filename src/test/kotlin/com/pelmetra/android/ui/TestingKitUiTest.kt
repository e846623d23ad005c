package com.pelmetra.android.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.swipeRight
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalletia.android.MainActivity
import com.jalletia.android.pelmetra.JalleTiaPelmetra
import com.jalletia.android.testing.TestBackend
import com.jalletia.android.testing.awaitApp
import com.pelmetra.android.data.PelmetraCredentials
import com.pelmetra.android.model.ResultEntry
import com.pelmetra.android.model.TestVerdict
import com.pelmetra.android.model.Testable
import com.pelmetra.android.model.TestableFolder
import com.pelmetra.android.model.TestableFolder.AGENT
import com.pelmetra.android.model.TestableFolder.DONE
import com.pelmetra.android.model.TestableFolder.HUMAN
import com.pelmetra.android.model.TestableFolder.QUEUE
import com.pelmetra.android.model.pelmetraJson
import com.pelmetra.android.vm.TestableVerdict
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.GitHubStub

/** The testing kit over the running app: signed in, with the GitHub stand-in holding the kit's folders. */
@RunWith(AndroidJUnit4::class)
class TestingKitUiTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the backend
     * starts before the compose rule below is created.
     */
    init { TestBackend.start() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val gh = GitHubStub()
    private val config = JalleTiaPelmetra.config
    private val files get() = gh.repo(config.githubRepo)
    /**
     * These bytes are written as the picked photo and later compared byte for byte with the image
     * stored in the repo.
     */
    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 4, 5, 6)

    /**
     * For example, HUMAN and "kit-h1" give "<HUMAN dir>/kit-h1/testable.json".
     */
    private fun path(folder: TestableFolder, id: String) = "${config.dir(folder)}/$id/testable.json"
    private fun decode(bytes: ByteArray) = pelmetraJson.decodeFromString(Testable.serializer(), bytes.decodeToString())
    /**
     * Null when no file exists at that path; the tests use null to confirm that an item has left a
     * folder.
     */
    private fun stored(folder: TestableFolder, id: String): Testable? = files[path(folder, id)]?.let(::decode)
    /**
     * Returns a Boolean instead of asserting, and does not fail on zero or several matches, so it
     * can serve as a polling condition inside awaitApp.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Before fun signInWithItemsOnTheStandIn() {
        System.setProperty("pelmetra.github.url", gh.start())
        for ((id, what) in listOf("kit-h1" to "Streak survives midnight", "kit-h2" to "Badge shows on Home")) {
            // Each seeded item has only an id and a description; the offline test overwrites
            // kit-h1 with more fields.
            files[path(HUMAN, id)] = pelmetraJson.encodeToString(Testable.serializer(), Testable(id = id, description = what)).toByteArray()
        }
        TestBackend.signUpInApp(rule)
        rule.awaitApp { shown("What habit do you want to build?") }
    }

    /** Lets the kit's work on the main looper finish, so none is cut off holding the shared GitHub client. */
    @After fun letTheKitSettle() {
        val vm = JalleTiaPelmetra.viewModel
        var quiet = 0
        rule.awaitApp {
            val busy = vm.isRefreshing.value || vm.committingIds.value.isNotEmpty() || vm.pendingUploadIds.value.isNotEmpty()
            // Any busy check resets the count, so the condition holds only after more than 30
            // consecutive checks with no refresh, commit or pending upload.
            quiet = if (busy) 0 else quiet + 1
            quiet > 30
        }
        gh.stop()
    }

    @Test fun bannerOverHabitsOpensThePanelWhereASwipePassesAHumanItem() {
        // Stores the token directly, skipping the Settings screen that the last test goes through.
        PelmetraCredentials.set(config.patKey, "ghp_standin")
        rule.onNodeWithContentDescription("Habits").assertIsDisplayed()
        rule.onNodeWithContentDescription("Pelmetra").performClick()
        rule.awaitApp { shown("Streak survives midnight") && shown("Badge shows on Home") }

        rule.onNodeWithText("Streak survives midnight").performTouchInput { swipeRight() }
        // Both halves are awaited, so the move counts as finished only once the DONE copy exists
        // and the HUMAN copy is gone.
        rule.awaitApp { stored(DONE, "kit-h1") != null && stored(HUMAN, "kit-h1") == null }
        // single() also fails the test if the pass recorded more than one result.
        assertEquals(TestVerdict.PASSED, (stored(DONE, "kit-h1")!!.results.single() as ResultEntry.TestResult).result)

        rule.onNodeWithText("Badge shows on Home").performClick()
        // The notes field is found by its "Notes" text among nodes that accept text input.
        rule.onNode(hasSetTextAction() and hasText("Notes")).performTextInput("Hidden behind the grid")
        rule.onNodeWithText("Fail").performScrollTo().performClick()
        // A failed item goes to AGENT instead of DONE, carrying the typed notes with its verdict.
        rule.awaitApp { stored(AGENT, "kit-h2") != null && stored(HUMAN, "kit-h2") == null }
        val failed = stored(AGENT, "kit-h2")!!.results.single() as ResultEntry.TestResult
        assertEquals(TestVerdict.FAILED to "Hidden behind the grid", failed.result to failed.notes)
    }

    @Test fun offlineVerdictsKeepTheItemsFieldsAndReachGitHubOnResume() {
        PelmetraCredentials.set(config.patKey, "ghp_standin")
        // kit-h1 is overwritten with image URLs and an email so the test can check that these
        // fields survive the offline pass; kit-h2 keeps its setup contents.
        files[path(HUMAN, "kit-h1")] = pelmetraJson.encodeToString(Testable.serializer(), Testable(id = "kit-h1",
            description = "Streak survives midnight", imageUrls = listOf("overlap.jpg"), email = "tester@jalletia.test")).toByteArray()
        files[path(HUMAN, "kit-h3")] = pelmetraJson.encodeToString(Testable.serializer(), Testable(id = "kit-h3", description = "Friends list loads")).toByteArray()
        rule.onNodeWithContentDescription("Pelmetra").performClick()
        rule.awaitApp { shown("Streak survives midnight") && shown("Friends list loads") }
        val vm = JalleTiaPelmetra.viewModel
        // Throws when no item, or more than one, has that stable id.
        fun item(id: String) = vm.pelmetra.value.single { it.stableId == id }
        gh.stop()

        // Offline: a pass from the item's page, then a batch submit during which another item is marked.
        rule.onNodeWithText("Streak survives midnight").performClick()
        rule.onNodeWithText("Pass").performScrollTo().performClick()
        // A load error with no commit in flight shows that the pass from the page was tried and
        // failed offline.
        rule.awaitApp { vm.loadError.value != null && vm.committingIds.value.isEmpty() }
        vm.markPassed(item("kit-h2"), null, emptyList())
        runBlocking {
            launch { vm.submitToGitHub() }
            // yield lets the launched submit run until it first suspends, so markFailed below
            // lands while that submit is still in progress.
            yield()
            vm.markFailed(item("kit-h3"), "Empty list", emptyList())
        }
        // The verdict given during the submit is kept locally instead of being lost to the failed
        // batch.
        assertEquals(TestableVerdict.Failed("Empty list"), item("kit-h3").verdict)

        // The property is set again because start() may hand back a different URL.
        System.setProperty("pelmetra.github.url", gh.start())
        // sceneBecameActive is called on every check to act as the app resuming, until both
        // offline verdicts appear in DONE.
        rule.awaitApp { vm.sceneBecameActive(); stored(DONE, "kit-h1") != null && stored(DONE, "kit-h2") != null }
        val passed = stored(DONE, "kit-h1")!!
        // Both fields come from the file as seeded above, so the pass rewrote the item without
        // dropping them.
        assertEquals(listOf("overlap.jpg") to "tester@jalletia.test", passed.imageUrls to passed.email)
    }

    @Test fun longPressMovesAHumanItemToTheQueue() {
        PelmetraCredentials.set(config.patKey, "ghp_standin")
        rule.onNodeWithContentDescription("Pelmetra").performClick()
        rule.awaitApp { shown("Badge shows on Home") }
        // A long press opens a menu, and its "Move to Queue" entry moves the file from HUMAN to
        // QUEUE.
        rule.onNodeWithText("Badge shows on Home").performTouchInput { longClick() }
        rule.onNodeWithText("Move to Queue").performClick()
        rule.awaitApp { stored(QUEUE, "kit-h2") != null && stored(HUMAN, "kit-h2") == null }
    }

    @Test fun newTestableWithTextAndAPhotoLandsInAgent() {
        PelmetraCredentials.set(config.patKey, "ghp_standin")
        // The banner's mic, not the app's Record tab (a button with a click action).
        rule.onNode(hasContentDescription("Record") and !hasClickAction()).performClick()
        rule.awaitApp { shown("New testable") }
        // The message field is identified as the text input that sits beside the "Message…" text.
        rule.onNode(hasSetTextAction() and hasAnySibling(hasText("Message…"))).performTextInput("Streak badge overlaps the title")
        rule.onNodeWithContentDescription("Photo").performClick()
        val picked = File(rule.activity.cacheDir, "picked.jpg").apply { writeBytes(jpeg) }
        // Robolectric records the picker launched by the Photo tap; the test answers it with
        // RESULT_OK and the cached file's Uri.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        rule.awaitApp { shown("Photo") }

        rule.onNodeWithContentDescription("Send").performClick()
        // The folder name is built from the description, lower-cased and hyphenated, followed by a
        // suffix, so only the prefix and the file name can be matched.
        val prefix = "${config.dir(AGENT)}/streak-badge-overlaps-the-title-"
        rule.awaitApp { files.keys.any { it.startsWith(prefix) && it.endsWith("/testable.json") } }
        val json = files.keys.single { it.startsWith(prefix) && it.endsWith("/testable.json") }
        val testable = decode(files.getValue(json))
        assertEquals("Streak badge overlaps the title", testable.description)
        // The image is stored beside testable.json under the single name listed in imageUrls.
        assertArrayEquals(jpeg, files[json.replace("testable.json", testable.imageUrls.single())])
    }

    @Test fun settingsSaveTheTokenAndThePanelThenLoads() {
        rule.onNodeWithContentDescription("Pelmetra").performClick()
        // No token has been stored in this test, so the panel shows the missing-PAT message
        // instead of items.
        rule.awaitApp { shown("No GitHub PAT configured. Open Settings (gear icon) and paste a token.") }

        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNode(hasSetTextAction() and hasText("Fine-grained Personal Access Token")).performTextInput("ghp_standin")
        rule.onNodeWithText("Save Credentials").performScrollTo().performClick()
        rule.onNodeWithText("Credentials saved.").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        // Items appear only after an explicit refresh once the token has been saved.
        rule.onNodeWithContentDescription("Refresh").performClick()
        rule.awaitApp { shown("Streak survives midnight") && shown("Badge shows on Home") }
    }
}
