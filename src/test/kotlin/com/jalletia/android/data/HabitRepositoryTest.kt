/*
 * Checks that habits written on one device reach another device of the same account through the
 * backend. Two template habits are added and one is edited. A second client then signs in with the
 * same email, and after the user's local cache is cleared its sync must produce the same habits. A
 * deletion made there disappears from the first repository on its next sync.
 */
package com.jalletia.android.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalletia.android.testing.TestBackend
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HabitRepositoryTest {
    /**
     * Both repositories share this one local store, so clearing the user's cache is what makes
     * repo2 read from the backend.
     */
    private val local = LocalHabitStore(ApplicationProvider.getApplicationContext(), Json { ignoreUnknownKeys = true })

    @Test fun upsertThenSyncOnAnotherDeviceThenDelete() = runBlocking {
        val client = TestBackend.client()
        val auth = AuthRepository(client)
        val email = TestBackend.signUp(auth)
        val repo = HabitRepository(local, client, auth)
        repo.addHabit(HabitTemplates.template("Reading")!!)
        repo.addHabit(HabitTemplates.template("Walk Outside")!!)
        val reading = repo.habits.value.first { it.templateName == "Reading" }
        repo.upsert(reading.copy(configValue = "20 pages", streak = 4))

        // Another device of the same account, nothing cached: the backend's rows come down.
        val client2 = TestBackend.client()
        val auth2 = AuthRepository(client2).apply { signIn(email, TestBackend.PASSWORD) }
        local.clear(auth.currentUserId())
        val repo2 = HabitRepository(local, client2, auth2)
        repo2.syncFromSupabase()
        // Only id, template name, setting and streak are compared, as sets, so order does not
        // matter.
        fun HabitRepository.rows() = habits.value.map { listOf(it.id, it.templateName, it.configValue, it.streak) }.toSet()
        assertEquals(repo.rows(), repo2.rows())
        assertEquals(listOf("20 pages", 4), repo2.habits.value.first { it.id == reading.id }.let { listOf(it.configValue, it.streak) })

        repo2.deleteHabit(repo2.habits.value.first { it.id == reading.id })
        repo.syncFromSupabase()
        assertEquals(listOf("Walk Outside"), repo.habits.value.map { it.templateName })
    }
}
