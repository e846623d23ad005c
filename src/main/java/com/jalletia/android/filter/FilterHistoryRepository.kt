package com.jalletia.android.filter

import android.content.Context
import com.jalletia.android.data.AuthRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The authenticated filter-history feed, merged into [FilterHistoryStore]. Each refresh
 *  fetches the account feed and updates state through [FilterHistoryStore] — the UI reads
 *  that, never a file. */
@Singleton
class FilterHistoryRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val supabase: SupabaseClient,
    private val auth: AuthRepository,
) {
    /**
     * Serializes refreshes, so two overlapping calls cannot each read the old fallback lists and
     * then publish in either order.
     */
    private val gate = Mutex()

    /** Fetch devices and events and update state. No-op signed-out. A failed section (null)
     *  keeps that section's last known value. */
    suspend fun refresh() = gate.withLock {
        // Loads the cache first, so a failed fetch falls back to cached lists rather than the
        // empty defaults.
        FilterHistoryStore.load(context)
        val uid = auth.currentUserId()
        if (uid.isEmpty()) return@withLock
        // A null here means the fetch failed.
        val devices = FilterAccountFeed.devices(supabase, uid) ?: FilterHistoryStore.devices.value
        val events = FilterAccountFeed.events(supabase, uid) ?: FilterHistoryStore.events.value
        FilterHistoryStore.publish(devices, events)
    }
}
