package com.pelmetra.android

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalletia.android.pelmetra.JalleTiaPelmetra
import com.pelmetra.android.data.PelmetraCredentials
import com.pelmetra.android.github.GitHubHumanTestingClient
import com.pelmetra.android.model.ResultEntry
import com.pelmetra.android.model.TestVerdict
import com.pelmetra.android.model.Testable
import com.pelmetra.android.model.TestableFolder
import com.pelmetra.android.model.pelmetraJson
import com.pelmetra.android.net.OpenRouterClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import stubs.GitHubStub
import stubs.OpenRouterStub

/** The kit's GitHub and OpenRouter clients against their stand-ins. */
@RunWith(AndroidJUnit4::class)
class PelmetraClientsTest {
    @Test fun conflictOnPutIsMergedOntoTheRemoteAndWrittenOnceMore() = runBlocking {
        val gh = GitHubStub()
        System.setProperty("pelmetra.github.url", gh.start())
        val config = JalleTiaPelmetra.config
        PelmetraCredentials.set(config.patKey, "ghp_standin")
        val path = "${config.dir(TestableFolder.HUMAN)}/c1/testable.json"
        fun encode(t: Testable) = pelmetraJson.encodeToString(Testable.serializer(), t).toByteArray()
        val base = Testable(id = "c1", description = "Sleep page grades last night", createdAt = "2025-01-01T00:00:00.000Z")
        val theirs = ResultEntry.TestResult("2025-01-02T00:00:00.000Z", TestVerdict.FAILED, "theirs")
        val ours = ResultEntry.TestResult("2025-01-03T00:00:00.000Z", TestVerdict.PASSED, "ours")
        gh.repo(config.githubRepo)[path] = encode(base)
        // Another tester's push lands between our read of the sha and our write.
        gh.beforePut = { if (it == path) { gh.beforePut = null; gh.repo(config.githubRepo)[path] = encode(base.prependResult(theirs)) } }

        GitHubHumanTestingClient(config).updateTestable(base.prependResult(ours), TestableFolder.HUMAN)

        val stored = pelmetraJson.decodeFromString(Testable.serializer(), gh.repo(config.githubRepo)[path]!!.decodeToString())
        assertEquals(listOf(ours, theirs), stored.results)
        gh.stop()
    }

    @Test fun generatePelmetraReadsDraftsFromEachReplyShape() = runBlocking {
        val openRouter = OpenRouterStub()
        System.setProperty("pelmetra.openrouter.url", openRouter.start())
        for (shape in OpenRouterStub.Shape.entries) {
            openRouter.shape = shape
            val drafts = OpenRouterClient("sk-or-standin").generatePelmetra("Streak resets at midnight. Friends list loads")
            assertEquals(shape.name, listOf("Streak resets at midnight", "Friends list loads"), drafts.map { it.description })
            assertEquals(listOf("Open the app", "Check: Friends list loads"), drafts[1].test_instructions)
        }
        assertThrows(OpenRouterClient.GenerateError.NoKey::class.java) { runBlocking { OpenRouterClient(" ").generatePelmetra("x") } }
        openRouter.stop()
    }
}
