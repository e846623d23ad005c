package com.jalletia.android.filter

import android.content.Context
import android.net.VpnService
import com.jalletia.android.activity.ActivityRepository
import com.jalletia.android.activity.DeviceDayRows
import com.jalletia.android.data.AuthRepository
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.Instant
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Server-bound upload of filter uptime events and traffic blocks: pending rows
 * live in the on-device stores and are only marked uploaded after a
 * successful write, so any error leaves them queued for the next pass.
 *
 * Events → `filter_uptime_events` (plain INSERT). Traffic blocks
 * → `filter_traffic_blocks`, UPSERT on (user_id, device_id, block_start), so
 * re-uploading a block overwrites instead of duplicating.
 *
 * filter_devices enrollment: the device is upserted on (user_id, device_id)
 * before the event/block uploads.
 */
class FilterUploader(
    private val context: Context,
    private val supabase: SupabaseClient,
    private val auth: AuthRepository,
    private val activity: ActivityRepository,
) {
    private val events = FilterEventStore(context)
    private val blocks = FilterTrafficStore(context)
    /**
     * The id is resolved lazily on first use, which is after the user check in uploadPending.
     */
    private val deviceId by lazy { FilterDeviceId.current(context) }

    /**
     * Drain both queues to the server (events first, then blocks), then
     * upload the per-day rollups. Runs on Dispatchers.IO.
     * Whatever fails stays queued for the next pass.
     */
    suspend fun uploadPending() = withContext(Dispatchers.IO) {
        val uid = auth.currentUserId()
        // With no signed-in user nothing is sent, and both queues stay pending for a later pass.
        if (uid.isEmpty()) return@withContext

        // A failed enrollment is swallowed, so event and block uploads still run in the same pass.
        runCatching { enrollDevice(uid) }

        val pendingEvents = events.pending()
        if (pendingEvents.isNotEmpty()) {
            val rows = pendingEvents.map { e ->
                buildJsonObject {
                    put("user_id", uid)
                    put("device_id", deviceId)
                    put("platform", "android")
                    put("kind", e.kind)
                    put("stop_reason", e.stopReason)
                    // Epoch seconds become an ISO-8601 UTC string. For example, 0 becomes
                    // "1970-01-01T00:00:00Z".
                    put("client_at", Instant.fromEpochSeconds(e.clientAt).toString())
                }
            }
            runCatching {
                supabase.postgrest[TABLE_EVENTS].insert(rows)
            }.onSuccess {
                // Only the snapshot read above is marked uploaded. Events recorded while the
                // insert was in flight are not part of it.
                events.markUploaded(pendingEvents)
            }
        }

        // Blocks are drained on their own, so a failed event insert does not hold them back.
        val pendingBlocks = blocks.pending()
        if (pendingBlocks.isNotEmpty()) {
            val rows = pendingBlocks.map { b ->
                buildJsonObject {
                    put("user_id", uid)
                    put("device_id", deviceId)
                    put("platform", "android")
                    put("block_start", Instant.fromEpochSeconds(b.start).toString())
                    put("distinct_domain_count", b.distinctDomainCount)
                    put("total_query_count", b.totalQueryCount)
                }
            }
            runCatching {
                // Upsert on the block's natural key: a re-upload overwrites
                // the existing row, so a block can never be double-counted.
                supabase.postgrest[TABLE_BLOCKS]
                    .upsert(rows, onConflict = "user_id,device_id,block_start")
            }.onSuccess {
                // Only blocks still holding the counts sent are marked; one merged while the
                // upsert was in flight is sent again on the next pass.
                blocks.markUploaded(pendingBlocks)
            }
        }

        // Per-day rollups: recompute the local window from the bucket rows
        // and upsert them; re-uploads are a row overwrite. Non-critical: a
        // failure just retries on a later pass.
        runCatching { uploadDeviceDays(uid) }
    }

    /**
     * Recompute the per-day rows from the local bucket store, keep only days
     * with a claim ([DeviceDayRows.Row.hasClaim]), and UPSERT them to
     * device_days. Idempotent overwrite per (user, device, day).
     */
    private suspend fun uploadDeviceDays(uid: String) {
        // A single clock reading feeds the window start, the window end and nowMillis, so all
        // three agree.
        val now = System.currentTimeMillis()
        val buckets = activity.bucketsBetween(
            startMillis = DeviceDayRows.windowStartMillis(now),
            endMillis = DeviceDayRows.windowEndMillis(now),
            intervalMinutes = DeviceDayRows.SLOT_MINUTES,
            nowMillis = now,
            includeOtherDevices = false,
        )
        // If no day in the window has a claim, no request is made.
        val rows = DeviceDayRows.rows(buckets).filter { it.hasClaim }
        if (rows.isEmpty()) return

        // First pass: unlock seconds only.
        upsertDeviceDays(
            rows.map { day ->
                deviceDayKeys(uid, day.day) {
                    put("unlocked_seconds", intArray(day.unlockedSeconds))
                }
            },
        )
        // The step column rides its own upsert: a failed step write must not
        // take the already-uploaded unlock columns with it.
        upsertDeviceDays(
            rows.map { day ->
                deviceDayKeys(uid, day.day) {
                    put("steps_quarter", intArray(day.stepsQuarter))
                }
            },
        )
    }

    private fun deviceDayKeys(
        uid: String,
        day: String,
        columns: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit,
    ): kotlinx.serialization.json.JsonObject = buildJsonObject {
        put("user_id", uid)
        put("device_id", deviceId)
        put("platform", "android")
        put("day", day)
        // The columns are added after the key fields, so a column that reuses a key name would
        // replace that key's value.
        columns()
    }

    private suspend fun upsertDeviceDays(rows: List<kotlinx.serialization.json.JsonObject>) {
        // Failures stop here, so the steps upsert still runs after a failed unlock upsert, and
        // neither one reaches uploadPending.
        runCatching {
            supabase.postgrest[TABLE_DEVICE_DAYS]
                .upsert(rows, onConflict = "user_id,device_id,day")
        }
    }

    /** jsonb array in quarter order; null = missing/excluded → JSON null. */
    private fun intArray(values: List<Int?>) = kotlinx.serialization.json.JsonArray(
        values.map { it?.let { n -> kotlinx.serialization.json.JsonPrimitive(n) } ?: kotlinx.serialization.json.JsonNull },
    )

    /** Client-side device enrollment, upserted on (user_id, device_id). */
    private suspend fun enrollDevice(uid: String) {
        supabase.postgrest["filter_devices"].upsert(
            buildJsonObject {
                put("user_id", uid)
                put("device_id", deviceId)
                put("platform", "android")
            },
            onConflict = "user_id,device_id",
        )
    }

    /**
     * Records a config-enabled attestation event when the VPN service is
     * currently running.
     */
    fun recordAttestationIfRunning() {
        // If the service is not running, no event is recorded.
        if (JalleTiaVpnService.isRunning) {
            events.record("configEnabledAttestation")
        }
    }

    /**
     * App-open stop reconciliation: if the VPN service is not running, record
     * a missed stop. The reason is "configurationRemoved" when
     * VpnService.prepare(context) returns an intent (this package no longer
     * holds the VPN consent), otherwise "unknown".
     */
    suspend fun reconcileMissedStopIfOff() = withContext(Dispatchers.IO) {
        if (JalleTiaVpnService.isRunning) return@withContext
        // If prepare() throws, the reason falls back to "unknown".
        val configGone = runCatching { VpnService.prepare(context) != null }.getOrDefault(false)
        events.recordMissedStop(
            reason = if (configGone) "configurationRemoved"
            else "unknown",
            settleHold = true,
        )
    }

    /**
     * Table names are shared by the upload paths. filter_devices is written only during
     * enrollment.
     */
    private companion object {
        const val TABLE_EVENTS = "filter_uptime_events"
        const val TABLE_BLOCKS = "filter_traffic_blocks"
        const val TABLE_DEVICE_DAYS = "device_days"
    }
}
