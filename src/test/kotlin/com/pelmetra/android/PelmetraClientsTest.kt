/*
 * Tests GitHubHumanTestingClient, OutboxDrainer and OpenRouterClient against GitHubStub and
 * OpenRouterStub servers, each reached through a system property holding the URL the server's
 * start returns. The GitHub tests seed the stub's repo map of path to bytes and read it back
 * afterwards. Some set a beforePut hook that runs with each PUT's path, to write a rival version
 * or throw mid-upload. JalleTiaPelmetra.config gives the repo, the folder paths and the key the
 * token is saved under.
 */
package com.pelmetra.android

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalletia.android.pelmetra.JalleTiaPelmetra
import com.pelmetra.android.data.MediaBlob
import com.pelmetra.android.data.OutboxDrainer
import com.pelmetra.android.data.OutboxStore
import com.pelmetra.android.data.PelmetraCredentials
import com.pelmetra.android.data.TestableMediaStore
import com.pelmetra.android.github.GitHubHumanTestingClient
import com.pelmetra.android.model.OutboxOperation
import com.pelmetra.android.model.ResultEntry
import com.pelmetra.android.model.TestVerdict
import com.pelmetra.android.model.Testable
import com.pelmetra.android.model.TestableFolder
import com.pelmetra.android.model.pelmetraJson
import com.pelmetra.android.net.OpenRouterClient
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import stubs.GitHubStub
import stubs.OpenRouterStub

/** The kit's GitHub and OpenRouter clients against their stand-ins. */
@RunWith(AndroidJUnit4::class)
class PelmetraClientsTest {
    private val config = JalleTiaPelmetra.config

    /** The GitHub stand-in, with the kit pointed at it and a token saved. */
    private fun startGitHub() = GitHubStub().also {
        System.setProperty("pelmetra.github.url", it.start())
        // Saves a token under the config's patKey so the client has one to send.
        PelmetraCredentials.set(config.patKey, "ghp_standin")
    }

    @Test fun conflictOnPutIsMergedOntoTheRemoteAndWrittenOnceMore() = runBlocking {
        val gh = startGitHub()
        val path = "${config.dir(TestableFolder.HUMAN)}/c1/testable.json"
        fun encode(t: Testable) = pelmetraJson.encodeToString(Testable.serializer(), t).toByteArray()
        val base = Testable(id = "c1", description = "Sleep page grades last night", createdAt = "2025-01-01T00:00:00.000Z")
        val theirs = ResultEntry.TestResult("2025-01-02T00:00:00.000Z", TestVerdict.FAILED, "theirs")
        val ours = ResultEntry.TestResult("2025-01-03T00:00:00.000Z", TestVerdict.PASSED, "ours")
        gh.repo(config.githubRepo)[path] = encode(base)
        // Another tester's push lands between our read of the sha and our write.
        gh.beforePut = { if (it == path) { gh.beforePut = null; gh.repo(config.githubRepo)[path] = encode(base.prependResult(theirs)) } }

        // The client writes base with ours prepended; after the conflict it must merge onto the
        // remote copy and write again.
        GitHubHumanTestingClient(config).updateTestable(base.prependResult(ours), TestableFolder.HUMAN)

        val stored = pelmetraJson.decodeFromString(Testable.serializer(), gh.repo(config.githubRepo)[path]!!.decodeToString())
        // Newest first: ours, then theirs from the remote copy, with neither lost.
        assertEquals(listOf(ours, theirs), stored.results)
        gh.stop()
    }

    @Test fun verdictWhosePhotoUploadFailedIsReplayedUntilTheSourceIsCleanedUp() = runBlocking {
        val gh = startGitHub()
        val files = gh.repo(config.githubRepo)
        val (human, done) = config.dir(TestableFolder.HUMAN) to config.dir(TestableFolder.DONE)
        val base = Testable(id = "v1", description = "Badge shows on Home")
        files["$human/v1/testable.json"] = pelmetraJson.encodeToString(Testable.serializer(), base).toByteArray()
        val client = GitHubHumanTestingClient(config)
        val store = OutboxStore()
        val drainer = OutboxDrainer(store, client, TestableMediaStore())
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 4, 5, 6)
        val passed = ResultEntry.TestResult("2025-01-02T00:00:00.000Z", TestVerdict.PASSED, null, listOf("shot.jpg"))
        // One Verdict that moves v1 from HUMAN to DONE, with one blob named shot.jpg.
        store.enqueue(OutboxOperation.Verdict(base.prependResult(passed), TestableFolder.HUMAN, TestableFolder.DONE), listOf(MediaBlob(jpeg, "shot.jpg")))

        // The connection drops as the photo goes up, after the verdict was written to done.
        gh.beforePut = { if (it.endsWith("/shot.jpg")) throw IOException("connection lost") }
        // Throws only for PUTs of shot.jpg, so the verdict itself is written to done and only the
        // photo fails.
        drainer.drain()
        gh.beforePut = null
        // The panel's sync between two drains.
        client.fetchFolders(listOf(TestableFolder.HUMAN, TestableFolder.DONE))
        // The second drain, with force set, must replay the verdict, so the photo reaches done and
        // the human copy is removed.
        drainer.drain(force = true)

        assertArrayEquals(jpeg, files["$done/v1/shot.jpg"])
        assertEquals(null, files["$human/v1/testable.json"])
        gh.stop()
    }

    @Test fun repoFilesKeepTheirOwnIdsAndMediaOverOneMegabyteMovesIntact() = runBlocking {
        val gh = startGitHub()
        val files = gh.repo(config.githubRepo)
        val human = config.dir(TestableFolder.HUMAN)
        // Two items written without an id, their commit_id null.
        for (n in 1..2) files["$human/n$n/testable.json"] = "{\"commit_id\": null, \"description\": \"Item $n\"}".toByteArray()
        // 1,500,000 bytes, over one megabyte, with a repeating byte pattern.
        val clip = ByteArray(1_500_000) { it.toByte() }
        files["$human/n1/clip.m4a"] = clip
        val client = GitHubHumanTestingClient(config)

        assertEquals(2, client.fetchPelmetra(TestableFolder.HUMAN).map { it.id }.toSet().size)
        client.moveTestable("n1", TestableFolder.HUMAN, TestableFolder.DONE)
        // After the move the clip must sit in done byte for byte.
        assertArrayEquals(clip, files["${config.dir(TestableFolder.DONE)}/n1/clip.m4a"])
        gh.stop()
    }

    @Test fun generatePelmetraReadsDraftsFromEachReplyShape() = runBlocking {
        val openRouter = OpenRouterStub()
        System.setProperty("pelmetra.openrouter.url", openRouter.start())
        // Every reply shape the stub offers must parse to the same two drafts; the shape's name is
        // the message on failure.
        for (shape in OpenRouterStub.Shape.entries) {
            openRouter.shape = shape
            val drafts = OpenRouterClient("sk-or-standin").generatePelmetra("Streak resets at midnight. Friends list loads")
            assertEquals(shape.name, listOf("Streak resets at midnight", "Friends list loads"), drafts.map { it.description })
            assertEquals(listOf("Open the app", "Check: Friends list loads"), drafts[1].test_instructions)
        }
        // A key of one space is refused with NoKey.
        assertThrows(OpenRouterClient.GenerateError.NoKey::class.java) { runBlocking { OpenRouterClient(" ").generatePelmetra("x") } }
        openRouter.stop()
    }
}
