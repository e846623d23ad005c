package com.jalletia.android.filter

import android.content.Context
import com.jalletia.android.data.AuthRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Serialise a block set to a [JsonObject] by re-parsing its own JSON form.
 */
internal fun FilterBlockSet.toWireJson(): JsonObject =
    Json.parseToJsonElement(toJson().toString()) as JsonObject

/**
 * Mirrors the signed-in account's block-set to the backend `filter_configs` table, one row per
 * account (keyed on `user_id`).
 *
 * It shares the app's single Supabase client ([AuthRepository] supplies the current user).
 *
 * Push triggers: [sync] when reconciliation decides so, and every settled local edit
 * ([FilterConfigStore.onLocalEdit]).
 *
 * A failed fetch is reported as such and never treated as "no row". A session belonging to a
 * different account than the one that owns the local config pushes nothing from [pushLocal].
 */
@Singleton
class FilterAccountSync @Inject constructor(
    @ApplicationContext private val context: Context,
    private val supabase: SupabaseClient,
    private val auth: AuthRepository,
) {
    // A private scope keeps the work off the main thread; the only consumer is `scope.launch`
    // below (fire-and-forget by design).
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes sync and pushLocal, so a push triggered by an edit cannot interleave with a
     * reconciliation pass reading the same store and ownership state.
     */
    private val gate = Mutex()

    /** Hook push-on-edit. */
    fun attach() {
        FilterConfigStore.load(context)
        // The exception from pushLocal is caught inside the launched coroutine, so a failed edit
        // push never reaches the scope's uncaught-exception handler.
        FilterConfigStore.onLocalEdit = { scope.launch { runCatching { pushLocal() } } }
    }

    /** One reconciliation pass. */
    suspend fun sync(): Unit = gate.withLock {
        FilterConfigStore.load(context)
        // Apply any last-moment edits that have come due before deciding.
        FilterConfigStore.settleDueEdits()
        val uid = auth.currentUserId()
        if (uid.isEmpty()) return // signed out: nothing to sync
        when (val action = FilterConfigSync.decide(
            fetchConfig(uid), FilterConfigStore.hasUnsyncedLocalEdit, belongsToThisAccount(uid))) {
            is FilterConfigSyncAction.Adopt -> FilterConfigStore.adopt(action.set, uid)
            FilterConfigSyncAction.PushLocal -> push(uid, FilterConfigStore.set.value)
            FilterConfigSyncAction.KeepLocal -> Unit
        }
    }

    /** Push the local config, unless the signed-in account is not its owner. */
    suspend fun pushLocal(): Unit = gate.withLock {
        val uid = auth.currentUserId()
        // Signed out or owned by another account: no network call is made.
        if (uid.isEmpty() || !belongsToThisAccount(uid)) return
        push(uid, FilterConfigStore.set.value)
    }

    /** Does the local config belong to THIS account? Unowned (never synced) counts as mine; a value
     *  owned by another account must never be pushed into this one. */
    private fun belongsToThisAccount(uid: String): Boolean =
        FilterConfigStore.ownerUserId.let { it.isNullOrEmpty() || it == uid }

    private suspend fun push(uid: String, set: FilterBlockSet) {
        val ok = runCatching {
            withContext(Dispatchers.IO) {
                // Conflicting on user_id makes each push replace the account's single row instead
                // of adding another.
                supabase.postgrest["filter_configs"].upsert(
                    buildJsonObject {
                        put("user_id", uid)
                        put("device_id", FilterDeviceId.current(context))
                        put("block_set", set.toWireJson())
                        // Instant.toString gives an ISO-8601 UTC timestamp.
                        put("updated_at", Clock.System.now().toString())
                    },
                    onConflict = "user_id",
                )
            }
        }.isSuccess
        // Only a confirmed write marks the config as pushed.
        if (ok) FilterConfigStore.markPushed(uid)
    }

    /** Failed = transport failure (indeterminate); Empty = the account has no row; Found = the row. */
    private suspend fun fetchConfig(uid: String): FilterConfigFetch {
        // Any exception here, including a decode failure, yields Failed rather than Empty, so a
        // network error is never read as "this account has no row".
        val rows = runCatching {
            withContext(Dispatchers.IO) {
                supabase.postgrest["filter_configs"]
                    .select(Columns.raw("block_set")) {
                        filter { eq("user_id", uid) }
                        // At most one row per user_id is expected, so only the first row is read.
                        limit(1)
                    }
                    .decodeList<JsonObject>()
            }
        }.getOrElse { return FilterConfigFetch.Failed }
        // Both "no row" and a row without a block_set key count as Empty.
        val blockSet = rows.firstOrNull()?.get("block_set") ?: return FilterConfigFetch.Empty
        // A structurally invalid row is indeterminate too — it must not decide either way.
        return runCatching { FilterBlockSet.fromJson(org.json.JSONObject(blockSet.toString())) }
            .getOrNull()?.let { FilterConfigFetch.Found(it) } ?: FilterConfigFetch.Failed
    }

}
