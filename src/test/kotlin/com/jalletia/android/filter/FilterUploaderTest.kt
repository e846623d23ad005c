/*
 * Checks that FilterUploader sends locally recorded tunnel events, the device row and device days
 * to the backend, and that the history repository reads them back. It also checks that
 * FilterTrafficStore keeps a block pending when that block changed while an upload of it was in
 * flight.
 */
package com.jalletia.android.filter

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalletia.android.activity.ActivityRepository
import com.jalletia.android.activity.ActivityStore
import com.jalletia.android.activity.DeviceDaysStore
import com.jalletia.android.data.AuthRepository
import com.jalletia.android.testing.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FilterUploaderTest {
    @Test fun eventsAndDeviceDaysUploadThenStatusesAndHistoryReadThemBack() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val client = TestBackend.client()
        val auth = AuthRepository(client)
        TestBackend.signUp(auth, "filter")
        val now = System.currentTimeMillis() / 1000
        // Timestamps are epoch seconds: the tunnel started an hour ago and was stopped by the user
        // ten minutes ago.
        FilterEventStore(ctx).record(FilterEventStore.TUNNEL_STARTED, at = now - 3600)
        FilterEventStore(ctx).record(FilterEventStore.TUNNEL_STOPPED, FilterEventStore.REASON_USER_DISABLED, at = now - 600)
        ActivityStore(ctx).recordWatching(true, now - 3600)
        ActivityStore(ctx).recordScreen(true, now - 1800)
        ActivityStore(ctx).recordScreen(false, now - 1500)

        val activity = ActivityRepository(ctx, DeviceDaysStore(ctx, client, auth))
        FilterUploader(ctx, client, auth, activity).uploadPending()

        // The backend stub is shared by the whole test JVM, so rows are filtered to the signed-in
        // user. Values are JSON elements whose toString keeps the quotes, hence the trim.
        val mine = { table: String -> TestBackend.stub.rows(table).filter { it["user_id"].toString().trim('"') == auth.currentUserId() } }
        assertEquals(listOf("tunnelStarted", "tunnelStopped"), mine("filter_uptime_events").map { it["kind"].toString().trim('"') })
        // Sent events are removed from the local queue.
        assertTrue(FilterEventStore(ctx).pending().isEmpty())
        assertEquals(1, mine("filter_devices").size)
        assertTrue(mine("device_days").isNotEmpty())

        FilterHistoryRepository(ctx, client, auth).refresh()
        val device = FilterHistoryStore.devices.value.single()
        assertEquals(FilterDeviceId.current(ctx), device.deviceId)
        // The latest event is the stop ten minutes ago, so the device reads back as off.
        assertFalse(device.isOn)
        assertEquals(listOf(true, false), FilterHistoryStore.events.value.sortedBy { it.at }.map { it.isOn })
    }

    /** A block merged with new counts while its upsert is in flight stays pending for the next pass. */
    @Test fun aBlockMergedDuringItsUploadStaysPending() {
        val store = FilterTrafficStore(ApplicationProvider.getApplicationContext())
        val start = System.currentTimeMillis() / 1000 - 600
        store.merge("""[{"start":$start,"distinct_domain_count":1,"total_query_count":2}]""")
        val sent = store.pending()
        // With the same start, this replaces the block's counts rather than adding to them: the
        // result is 9, not 2 + 9 = 11.
        store.merge("""[{"start":$start,"distinct_domain_count":3,"total_query_count":9}]""")
        // Marks the earlier snapshot uploaded; the newer counts must survive it.
        store.markUploaded(sent)
        assertEquals(9L, store.pending().single().totalQueryCount)
    }
}
