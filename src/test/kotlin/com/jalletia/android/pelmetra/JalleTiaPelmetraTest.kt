/*
 * Drives the testing kit's view model against a local GitHub server stub, where each testable is a
 * testable.json under one folder per stage: human, agent, queue, done. setUp seeds items in each
 * folder, and store and stored read and write those files directly. await pumps the main looper
 * because the view model runs its work on Dispatchers.Main. The tests cover the missing-token
 * error and listing, verdicts moving items with their results and images, adding an item, and a
 * move queued offline that lands after reconnect.
 */
package com.jalletia.android.pelmetra

import android.net.ConnectivityManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelmetra.android.PelmetraEnv
import com.pelmetra.android.data.MediaBlob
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
import com.pelmetra.android.vm.TestingViewModel
import java.io.File
import java.net.URI
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.GitHubStub

/** The testing kit as JalleTia wires it, against the GitHub stand-in. */
@RunWith(AndroidJUnit4::class)
class JalleTiaPelmetraTest {
    private val gh = GitHubStub()
    private val config = JalleTiaPelmetra.config
    /**
     * A getter, so each access fetches the repository's file map from the stub anew.
     */
    private val files get() = gh.repo(config.githubRepo)
    /**
     * SupervisorJob keeps one failed child from cancelling the rest. On Main under Robolectric,
     * the work only runs while the test idles the main looper.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 1, 2, 3)

    @Before fun setUp() {
        // Points the kit at the stub; the offline test reads the port back from this property.
        System.setProperty("pelmetra.github.url", gh.start())
        for (t in listOf(HUMAN to "h1", HUMAN to "h2", AGENT to "a1", QUEUE to "q1", DONE to "d1")) {
            store(t.first, Testable(id = t.second, description = "Check ${t.second}", testInstructions = listOf("Open Home")))
        }
    }

    /** Lets the view models' work finish, so none is cut off holding the shared client. */
    @After fun tearDown() {
        // Cancel first, then wait for the children to finish, and stop the server last so no
        // request is still using it.
        scope.cancel()
        await("view models stopped") { scope.coroutineContext.job.children.none() }
        gh.stop()
    }

    /**
     * A fresh view model on this test's scope; the first test uses the kit's shared view model
     * instead.
     */
    private fun viewModel() = TestingViewModel(config, scope)

    private fun path(folder: TestableFolder, id: String) = "${config.dir(folder)}/$id/testable.json"
    private fun store(folder: TestableFolder, t: Testable) {
        files[path(folder, t.id)] = pelmetraJson.encodeToString(Testable.serializer(), t).toByteArray()
    }
    private fun stored(folder: TestableFolder, id: String): Testable? =
        files[path(folder, id)]?.let { pelmetraJson.decodeFromString(Testable.serializer(), it.decodeToString()) }
    /**
     * Stores a token under the config's key; until then, loading reports a missing token.
     */
    private fun signIn() = PelmetraCredentials.set(config.patKey, "ghp_standin")

    /** Runs the main looper (the view model's scope) until [done] holds. */
    private fun await(what: String, done: () -> Boolean) {
        // Twenty-second deadline. The 10 ms sleep lets work running off the main thread progress
        // between looper runs.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting: $what")
    }

    @Test fun foldersAskForTheTokenThenListWhatTheRepositoryHolds() {
        val vm = JalleTiaPelmetra.viewModel
        vm.loadPelmetra()
        // Loading before signIn fails with an error naming the missing token.
        await("missing token reported") { vm.loadError.value?.startsWith("No GitHub PAT") == true }
        signIn()
        vm.refreshTab(HUMAN)
        // The human tab is compared by stableId, the other tabs by id.
        await("human listed") { vm.pelmetra.value.map { it.stableId }.sorted() == listOf("h1", "h2") }
        for ((tab, list, id) in listOf(Triple(AGENT, vm.agentPelmetra, "a1"), Triple(QUEUE, vm.queuePelmetra, "q1"), Triple(DONE, vm.donePelmetra, "d1"))) {
            vm.refreshTab(tab)
            await("$tab listed") { list.value.map { it.id } == listOf(id) }
        }
        // A successful refresh leaves no error behind.
        assertNull(vm.loadError.value)
    }

    @Test fun verdictMovesAHumanItemToDoneOnPassAndToAgentOnFailWithItsResult() {
        signIn()
        val vm = viewModel()
        vm.loadPelmetra()
        await("human listed") { vm.pelmetra.value.size == 2 }
        val (h1, h2) = vm.pelmetra.value.sortedBy { it.stableId }
        vm.submitVerdictDetached(h1, HUMAN, true, "Works", emptyList())
        // A pass moves the file from the human folder to done.
        await("passed item in done") { stored(DONE, "h1") != null && stored(HUMAN, "h1") == null }
        // The image is referenced by file name only, so it must be in the kit's images directory
        // before the verdict is sent.
        File(PelmetraEnv.imagesDir, "shot.jpg").writeBytes(jpeg)
        vm.submitVerdictDetached(h2, HUMAN, false, "Icons missing", listOf("shot.jpg"))
        await("failed item in agent") { stored(AGENT, "h2") != null && stored(HUMAN, "h2") == null }

        val pass = stored(DONE, "h1")!!.results.single() as ResultEntry.TestResult
        assertEquals(TestVerdict.PASSED to "Works", pass.result to pass.notes)
        val failed = stored(AGENT, "h2")!!.results.single() as ResultEntry.TestResult
        assertEquals(TestVerdict.FAILED to "Icons missing", failed.result to failed.notes)
        assertEquals(listOf("shot.jpg"), failed.imageUrls)
        // The image is uploaded beside the moved testable.json in the agent folder.
        assertArrayEquals(jpeg, files["${config.dir(AGENT)}/h2/shot.jpg"])
    }

    @Test fun newTestableWithAPhotoLandsInAgent() {
        signIn()
        val vm = viewModel()
        vm.addTodoItem(Testable(id = "n1", description = "Streak resets at midnight"), listOf(MediaBlob(jpeg, "photo.jpg")))
        // pendingUploadIds empties once the push has landed, so both conditions together mean the
        // upload finished.
        await("pushed to agent") { stored(AGENT, "n1") != null && vm.pendingUploadIds.value.isEmpty() }
        assertEquals("Streak resets at midnight", stored(AGENT, "n1")!!.description)
        assertArrayEquals(jpeg, files["${config.dir(AGENT)}/n1/photo.jpg"])
    }

    @Test fun offlineMoveWaitsInTheOutboxAndLandsAfterReconnect() {
        signIn()
        val vm = viewModel()
        vm.refreshTab(QUEUE)
        await("queue listed") { vm.queuePelmetra.value.any { it.id == "q1" } }
        val cm = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        // Keeps the port so the server can come back at the same URL.
        val port = URI(System.getProperty("pelmetra.github.url")).port
        gh.stop()
        // Tells the registered network callbacks that the network is gone.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }

        vm.promoteQueueToAgent(vm.queuePelmetra.value.single { it.id == "q1" })
        await("waiting in the outbox") {
            // The move is queued under q1, and the view model reports that it is offline.
            vm.pendingUploadIds.value == setOf("q1") && vm.loadError.value?.startsWith("Offline") == true
        }

        // Restarts on the same port, then reports the network as available again.
        gh.start(port)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        // Advances the looper clock six seconds so tasks posted with a delay run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        await("landed after reconnect") {
            // Landed means the outbox is empty and the file has moved from queue to agent.
            vm.pendingUploadIds.value.isEmpty() && stored(AGENT, "q1") != null &&
                stored(QUEUE, "q1") == null
        }
    }
}
