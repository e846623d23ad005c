/*
 * Checks the on-device activity store through the application context. A repeated screen state
 * does not add an edge. Closing a watching span that is still open adds one off edge, and a second
 * close finds nothing to do.
 */
package com.jalletia.android.activity

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ActivityStoreTest {
    private val store = ActivityStore(ApplicationProvider.getApplicationContext())

    @Test fun screenEdgesKeepOnlyRealChangesAndOpenWatchingSpanIsClosed() {
        val now = ActivityStore.nowSeconds()
        store.recordScreen(true, now - 300)
        store.recordScreen(true, now - 200)
        store.recordScreen(false, now - 100)
        assertEquals(listOf(true, false), store.screenEdges().map { it.on })

        store.recordWatching(true, now - 100)
        store.recordSample(now - 50, 0, 1234)
        assertTrue(store.closeOpenWatchingSpan(now))
        // The closing edge sits one second after the last sample (now - 50 + 1 = now - 49), not at
        // now.
        assertEquals(ActivityStore.Edge(now - 49, false), store.watchingEdges().last())
        assertFalse(store.closeOpenWatchingSpan(now))
        assertEquals(1234L, store.samples().single().cumulative)
    }
}
