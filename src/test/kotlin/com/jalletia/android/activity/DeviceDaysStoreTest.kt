/*
 * Sets up a race between refreshing the cached per-device day rows and clearing them. A peer
 * device's row is inserted on the backend for the signed-up user, and a refresh for that day is
 * held mid-fetch while the cache is cleared. The refresh must then return false and leave no
 * claims for the day.
 */
package com.jalletia.android.activity

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalletia.android.data.AuthRepository
import com.jalletia.android.testing.TestBackend
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DeviceDaysStoreTest {
    /** Sign-out clears the cache while a refresh is fetching: the fetched peer days must not come back. */
    @Test fun aClearDuringARefreshIsNotUndoneByIt() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val client = TestBackend.client()
        val auth = AuthRepository(client)
        TestBackend.signUp(auth, "days")
        client.postgrest["device_days"].insert(buildJsonObject {
            put("user_id", auth.currentUserId()); put("device_id", "other-phone"); put("platform", "android")
            put("day", "2026-03-10"); put("steps_quarter", JsonArray(listOf(JsonPrimitive(300))))
        })
        val store = DeviceDaysStore(ctx, client, auth)
        // Holding the stand-in's lock keeps the fetch in flight until the cache is cleared.
        val refresh = synchronized(TestBackend.stub) {
            async(Dispatchers.IO) { store.refresh(listOf("2026-03-10")) }.also {
                // Polls every 20 ms until a thread named HTTP-Dispatcher is BLOCKED, which shows
                // the request has reached the lock this thread holds. Only then does clear() run,
                // so the clear lands while the fetch is still pending.
                while (Thread.getAllStackTraces().keys.none { it.name == "HTTP-Dispatcher" && it.state == Thread.State.BLOCKED }) Thread.sleep(20)
                store.clear()
            }
        }
        // The lock is released when the synchronized block ends, so the fetch can finish before
        // this await, and its result must still report that nothing was kept.
        assertFalse(refresh.await())
        assertTrue(store.claims(listOf("2026-03-10")).isEmpty())
    }
}
