package com.jalletia.android.filter

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Shared loaders for the per-device filter reports, backed by the `filter_device_statuses` / `filter_status_history`
 * RPCs. `null` = couldn't read the source (or no owner id was given).
 */
object FilterAccountFeed {

    /**
     * Per-device current state. `null` ⇒ the RPC couldn't run (offline / decode mismatch); an empty list ⇒ RPC ran but
     * no device has reported. From the `filter_device_statuses` RPC.
     */
    suspend fun devices(supabase: SupabaseClient, ownerId: String): List<FilterDeviceStatus>? {
        // A blank owner id reports "couldn't read" (null), not "no devices" (an empty list).
        if (ownerId.isEmpty()) return null
        val args = buildJsonObject { put("target_user", ownerId) }
        // Any failure, whether a network error or a row missing device_id, becomes null through
        // getOrNull.
        val rows = runCatching {
            // Moves the network call and decoding onto the IO dispatcher, off the caller's
            // dispatcher.
            withContext(Dispatchers.IO) {
                supabase.postgrest.rpc("filter_device_statuses", args).decodeList<DeviceRow>()
            }
        }.getOrNull() ?: return null
        // Unlike events, a device whose timestamps can't be parsed is kept, with those fields set
        // to null.
        return rows.map {
            FilterDeviceStatus(
                deviceId = it.deviceId,
                platform = it.platform.orEmpty(),
                isOn = it.isOn,
                signedOut = it.signedOut,
                lastOffAt = parseTimestamp(it.lastOffAt),
                lastEventAt = parseTimestamp(it.lastEventAt),
                enrolledAt = parseTimestamp(it.enrolledAt),
                retiredAt = parseTimestamp(it.retiredAt),
            )
        }
    }

    /**
     * Status history. `null` ⇒ the RPC couldn't run; empty ⇒ nothing recorded. Rows whose timestamp can't be parsed are
     * skipped. From the `filter_status_history` RPC.
     */
    suspend fun events(supabase: SupabaseClient, ownerId: String): List<FilterStatusEvent>? {
        if (ownerId.isEmpty()) return null
        val args = buildJsonObject { put("target_user", ownerId) }
        val rows = runCatching {
            withContext(Dispatchers.IO) {
                supabase.postgrest.rpc("filter_status_history", args).decodeList<HistoryRow>()
            }
        }.getOrNull() ?: return null
        // The RPC row order is kept. Only rows whose `at` fails to parse are dropped.
        return rows.mapNotNull { r ->
            parseTimestamp(r.at)?.let { FilterStatusEvent(r.deviceId, r.platform.orEmpty(), it, r.isOn, r.reason) }
        }
    }

    /**
     * PostgREST RPC rows come back as loose JSON; decode defensively with string timestamps so a shape mismatch degrades to
     * "no data" instead of a hard error. The timestamps are parsed by [parseTimestamp].
     */
    @Serializable
    private data class DeviceRow(
        @SerialName("device_id") val deviceId: String,
        val platform: String? = null,
        @SerialName("is_on") val isOn: Boolean = false,
        @SerialName("signed_out") val signedOut: Boolean = false,
        @SerialName("last_off_at") val lastOffAt: String? = null,
        @SerialName("last_event_at") val lastEventAt: String? = null,
        @SerialName("enrolled_at") val enrolledAt: String? = null,
        @SerialName("retired_at") val retiredAt: String? = null,
    )

    /**
     * `at` has no default, so a single history row without it fails the whole decode and events
     * returns null instead of skipping that row.
     */
    @Serializable
    private data class HistoryRow(
        @SerialName("device_id") val deviceId: String,
        val platform: String? = null,
        val at: String,
        @SerialName("is_on") val isOn: Boolean = false,
        val reason: String? = null,
    )

    /** Parses the RPC's ISO‑8601 `timestamptz` strings (Postgres often renders `+00` without minutes) to epoch seconds. */
    fun parseTimestamp(raw: String?): Long? {
        if (raw.isNullOrEmpty()) return null
        /**
         * Postgres separates date and time with a space, but ISO parsing needs 'T'.
         */
        var s = raw.replace(' ', 'T')
        // Normalize a trailing "+HH" / "-HH" offset (no minutes) to "+HH:00" so OffsetDateTime parses it.
        if (Regex("[+-]\\d{2}$").containsMatchIn(s)) s += ":00"
        /**
         * A string with no offset fails here and is read as a local time in UTC instead. If both
         * parses fail, the result is null.
         */
        return runCatching { OffsetDateTime.parse(s).toEpochSecond() }.getOrElse {
            runCatching {
                LocalDateTime.parse(s, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                    .toInstant(ZoneOffset.UTC).epochSecond
            }.getOrNull()
        }
    }
}
