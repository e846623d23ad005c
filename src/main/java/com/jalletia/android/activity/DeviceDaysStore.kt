package com.jalletia.android.activity

import android.content.Context
import com.jalletia.android.data.AuthRepository
import com.jalletia.android.filter.FilterDeviceId
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Cached remote view of the OTHER devices' `device_days` rows for the day-claim model. Every
 * awaited backend call is NON-THROWING, swallowing failures and keeping the last-good cache.
 *
 * This device's own row is never fetched here (`device_id <> current`); this caches ONLY the
 * peer rows.
 *
 * Best-effort by design: if never refreshed the reads return whatever is cached — possibly
 * empty. Per-day last-good: only the days fetched in a refresh batch are replaced, and a
 * concurrent [clear] is never resurrected by an in-flight fetch of a different user.
 *
 * Persisted to a small JSON file in private app storage. Only the unlockedSeconds/stepsQuarter/
 * stepsHourly fields are persisted; the day start is rebuilt from the day key on restore.
 */
@Singleton
class DeviceDaysStore @Inject constructor(
    @ApplicationContext private val context: Context,
    private val supabase: SupabaseClient,
    private val auth: AuthRepository,
) {
    // App-private storage so cached peer days survive process death.
    private val file = File(context.filesDir, "device_days_remote_cache.json")
    private val lock = Any()
    private var days = LinkedHashMap<String, DeviceDayClaims.Day>()
    private val fetchedAt = HashMap<String, Long>()

    /** The user the cached days belong to; null when unknown. */
    private var cacheUserId: String? = null

    /** Guards the one-time disk restore (guarded by [lock]); done lazily so the ctor stays IO-free. */
    private var loaded = false

    /** Bumped by [clear] (guarded by [lock]), so a fetch begun before it is not applied after it. */
    private var clears = 0

    private val gate = Mutex()

    /** Cached peer-device days for the given keys, ready to fold. Disk-restored on first access. */
    fun claims(dayKeys: Collection<String>): List<DeviceDayClaims.Day> {
        if (dayKeys.isEmpty()) return emptyList()
        val uid = auth.currentUserId().takeIf { it.isNotEmpty() } ?: return emptyList()
        synchronized(lock) {
            loadFromDisk()
            // A snapshot tagged for a DIFFERENT user must never render.
            if (cacheUserId != null && cacheUserId != uid) return emptyList()
            return dayKeys.mapNotNull { days[it] }
        }
    }

    /**
     * Refresh the given days from Supabase. Skips days fetched within [THROTTLE_MILLIS]; on a
     * failed fetch keeps EVERY one of the batch's existing values (true last-good). Bounded to one
     * in-flight refresh via [gate]. Returns true if the cache changed.
     */
    suspend fun refresh(dayKeys: Collection<String>, nowMillis: Long = System.currentTimeMillis()): Boolean {
        if (dayKeys.isEmpty()) return false
        val uid = auth.currentUserId().takeIf { it.isNotEmpty() } ?: return false

        // Refreshes run one at a time. [lock] is only taken briefly and is never held across the
        // network call.
        return gate.withLock {
            val stale = dayKeys.filter { key ->
                val last = synchronized(lock) { fetchedAt[key] }
                // A day counts as stale only when it was fetched strictly more than a minute ago.
                // For example, last fetched at 1_000 and now 61_001 gives 60_001, which is stale;
                // exactly 60_000 is not.
                last == null || (nowMillis - last) > THROTTLE_MILLIS
            }
            if (stale.isEmpty()) return false

            // Min and max use string order, so one range query covers every stale key. Rows for
            // non-stale keys inside that range also come back and overwrite their cached days.
            val first = stale.min()
            val last = stale.max()
            val clearsBefore = synchronized(lock) { clears }
            // A failed fetch stamps nothing and leaves the cache untouched, so the same days are
            // retried on the next refresh.
            val rows = fetchRows(uid, first, last) ?: return false // throttle unchanged → retried next pass

            var changed = false
            synchronized(lock) {
                // A [clear] during the fetch wins: its rows belong to the user it cleared.
                if (clears != clearsBefore) return@withLock false
                loadFromDisk()
                // An account switch resets the cache for the incoming user.
                if (cacheUserId != null && cacheUserId != uid) { days = LinkedHashMap(); fetchedAt.clear() }
                cacheUserId = uid
                for (key in stale) {
                    // Stale keys are dropped before the results are applied, so a day for which no
                    // peer row came back disappears instead of keeping old values.
                    if (days.remove(key) != null) changed = true
                    // Keys with no returned rows are stamped as well, so empty days are not
                    // refetched within the throttle window.
                    fetchedAt[key] = nowMillis // success — safe to stamp; never stamp on failure
                }
                for (day in DeviceDayClaims.rowsToDays(rows)) {
                    days[day.key] = day
                    // Every returned day counts as a change even if its values are identical, so
                    // any non-empty result gets persisted.
                    changed = true
                }
                // Pruning happens before persisting, so the file never holds more than
                // [MAX_CACHED_DAYS] days.
                prune()
                if (changed) persist()
            }
            changed
        }
    }

    /** Drop the cache and persisted snapshot so nothing of another user survives. */
    fun clear() {
        synchronized(lock) {
            days = LinkedHashMap()
            fetchedAt.clear()
            cacheUserId = null
            clears++
            // Marking the cache as loaded stops a later access from restoring the file being
            // deleted, even if the delete fails.
            loaded = true
            runCatching { file.delete() }
        }
    }

    /**
     * Postgrest fetch returning the result rows for `(user_id, day BETWEEN firstKey AND lastKey)`,
     * EXCLUDING this device (`device_id <> current`). Null on any throw (non-throwing).
     */
    private suspend fun fetchRows(uid: String, firstKey: String, lastKey: String): List<DeviceDayClaims.Row>? =
        runCatching {
            withContext(Dispatchers.IO) {
                supabase.postgrest["device_days"].select(
                    Columns.raw("day,unlocked_seconds,steps_quarter,steps"),
                ) {
                    filter {
                        eq("user_id", uid)
                        neq("device_id", FilterDeviceId.current(context))
                        gte("day", firstKey)
                        lte("day", lastKey)
                    }
                }.decodeList<JsonObject>().mapNotNull { it.toRow() }
            }
        }.getOrNull()

    private fun JsonObject.toRow(): DeviceDayClaims.Row? {
        val day = (this["day"] as? JsonPrimitive)?.contentOrNullSafe() ?: return null
        return DeviceDayClaims.Row(
            day = day,
            unlockedSeconds = intArray("unlocked_seconds"),
            stepsQuarter = intArray("steps_quarter"),
            stepsHourly = intArray("steps"),
        )
    }

    /** JSONB int array (missing/odd → empty); null elements kept positionally so hours stay positioned. */
    private fun JsonObject.intArray(name: String): List<Int?> {
        val arr = this[name] as? JsonArray ?: return emptyList()
        return arr.map { el ->
            val p = el as? JsonPrimitive ?: return@map null
            // Unparseable elements become null but keep their slot, so [3, null, "x"] becomes [3,
            // null, null].
            if (p is JsonNull) null else p.content.toIntOrNull()
        }
    }

    /** Content of the primitive, or null for JSON null. */
    private fun JsonPrimitive.contentOrNullSafe(): String? = if (this is JsonNull) null else content

    // -- Disk persistence (JSON; only the unlocked/steps fields). ------------------

    /** Restore the persisted snapshot once. Must be called with [lock] held. */
    private fun loadFromDisk() {
        if (loaded) return
        // This is set before reading, so a missing or corrupt file is tried only once. The cache
        // then stays empty.
        loaded = true
        runCatching {
            val root = JSONObject(file.readText())
            // optString gives "" when the field is missing, which is treated as untagged.
            cacheUserId = root.optString("user_id").takeIf { it.isNotEmpty() }
            val daysObj = root.optJSONObject("days") ?: return
            val restored = LinkedHashMap<String, DeviceDayClaims.Day>()
            for (key in daysObj.keys()) {
                val o = daysObj.optJSONObject(key) ?: continue
                // Keys that dayStartMillis cannot parse are skipped.
                val dayStart = DeviceDayClaims.dayStartMillis(key) ?: continue
                restored[key] = DeviceDayClaims.Day(
                    key = key,
                    dayStartMillis = dayStart,
                    unlockedSeconds = o.optJSONArray("unlocked")?.toIntList() ?: emptyList(),
                    stepsQuarter = o.optJSONArray("steps_quarter")?.toIntList() ?: emptyList(),
                    stepsHourly = o.optJSONArray("steps")?.toIntList() ?: emptyList(),
                )
            }
            // Days are replaced only after every entry has parsed. A throw partway through leaves
            // them unchanged.
            days = restored
        }
    }

    /** Write the cache to disk. Must be called with [lock] held. */
    private fun persist() {
        val root = JSONObject()
        cacheUserId?.let { root.put("user_id", it) }
        val daysObj = JSONObject()
        for ((key, day) in days) {
            daysObj.put(
                key,
                JSONObject().apply {
                    put("unlocked", day.unlockedSeconds.toJsonArray())
                    put("steps_quarter", day.stepsQuarter.toJsonArray())
                    put("steps", day.stepsHourly.toJsonArray())
                },
            )
        }
        root.put("days", daysObj)
        // A failed write is ignored, and memory simply stays ahead of disk until the next persist.
        runCatching { file.writeText(root.toString()) }
    }

    /** Keep only the [MAX_CACHED_DAYS] most recent days by day key. Must be called with [lock] held. */
    private fun prune() {
        if (days.size <= MAX_CACHED_DAYS) return
        // For example, 50 cached days keep the 45 highest keys in string order.
        val keep = days.keys.sorted().takeLast(MAX_CACHED_DAYS).toSet()
        days = LinkedHashMap(days.filterKeys { it in keep })
    }

    private fun JSONArray.toIntList(): List<Int?> =
        List(length()) { i -> if (isNull(i)) null else optInt(i) }

    private fun List<Int?>.toJsonArray(): JSONArray = JSONArray().also { arr ->
        for (v in this) if (v == null) arr.put(JSONObject.NULL) else arr.put(v)
    }

    companion object {
        const val THROTTLE_MILLIS = 60_000L
        const val MAX_CACHED_DAYS = 45
    }
}
