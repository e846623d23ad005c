package com.jalletia.android.filter

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The durable local on/off event log, persisted as a JSON array of events.
 */
class FilterEventStore(private val file: File) {

    constructor(context: Context) : this(File(context.filesDir, "filter_uptime_events.json"))

    data class Event(
        val kind: String,
        val stopReason: String?,
        val clientAt: Long, // epoch seconds
        val uploaded: Boolean = false,
    )

    /** Appends an event of [kind] stamped at [at] (epoch seconds). */
    fun record(
        kind: String,
        stopReason: String? = null,
        at: Long = System.currentTimeMillis() / 1000,
    ) = synchronized(LOG_LOCK) {
        // Each append rereads and rewrites the whole file.
        val events = load().toMutableList()
        events.add(Event(kind, stopReason, at))
        persist(events)
    }

    /** Events not yet marked as uploaded. */
    fun pending(): List<Event> = synchronized(LOG_LOCK) { load().filterNot { it.uploaded } }

    /** Marks every stored, not yet uploaded event matching an uploaded one by kind and time as uploaded. */
    fun markUploaded(uploaded: List<Event>) = synchronized(LOG_LOCK) {
        if (uploaded.isEmpty()) return@synchronized
        // Kind plus second form the match key, so stored events sharing both are marked together
        // even if only one of them was sent.
        val sent = uploaded.map { it.kind to it.clientAt }.toSet()
        persist(
            load().map {
                if (!it.uploaded && (it.kind to it.clientAt) in sent) it.copy(uploaded = true) else it
            },
        )
    }

    /**
     * Records a synthetic stop when the latest event implies the tunnel was on, or when a
     * settle hold finds a system-teardown stop at least [HOLD_SETTLE_GRACE_SECONDS] old.
     * Returns whether a stop was recorded.
     */
    fun recordMissedStop(
        reason: String,
        noticedAt: Long = System.currentTimeMillis() / 1000,
        settleHold: Boolean = false,
    ): Boolean = synchronized(LOG_LOCK) {
        // An empty log never gets a synthetic stop.
        val latest = latest() ?: return@synchronized false
        val staleHold = settleHold &&
            latest.kind == TUNNEL_STOPPED &&
            isSystemTeardown(latest.stopReason) &&
            noticedAt - latest.clientAt >= HOLD_SETTLE_GRACE_SECONDS
        // A settle hold can add a second stop after a teardown stop. For example, a systemReboot
        // stop at 1000 that is noticed at 1120 records another stop at 1001.
        if (!impliesOn(latest.kind) && !staleHold) return@synchronized false
        // Calling record while holding LOG_LOCK works because JVM monitors are reentrant. A latest
        // event at 1000 noticed at 5000 stores the stop at 1001.
        record(TUNNEL_STOPPED, reason, gapStopTime(latest.clientAt, noticedAt))
        true
    }

    /** The event with the greatest [Event.clientAt], or null when the log is empty. */
    fun latest(): Event? = synchronized(LOG_LOCK) { load().maxByOrNull { it.clientAt } }

    fun allEvents(): List<Event> = synchronized(LOG_LOCK) { load() }

    // An unreadable or missing file reads as an empty log.
    private fun load(): List<Event> = runCatching {
        val array = JSONArray(file.readText())
        (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            // Entries without "uploaded" read as not uploaded, so they stay pending.
            Event(
                kind = o.getString("kind"),
                stopReason = if (o.isNull("stop_reason")) null else o.getString("stop_reason"),
                clientAt = o.getLong("client_at"),
                uploaded = o.optBoolean("uploaded", false),
            )
        }
    }.getOrDefault(emptyList())

    // Write failures are ignored.
    private fun persist(events: List<Event>) {
        val array = JSONArray()
        events.forEach { e ->
            array.put(
                JSONObject().apply {
                    put("kind", e.kind)
                    // org.json drops a key put with a null value, and load's isNull reads the
                    // missing key back as null.
                    put("stop_reason", e.stopReason)
                    put("client_at", e.clientAt)
                    put("uploaded", e.uploaded)
                },
            )
        }
        runCatching { file.writeText(array.toString()) }
    }

    companion object {
        const val TUNNEL_STARTED = "tunnelStarted"
        const val TUNNEL_STOPPED = "tunnelStopped"
        const val CONFIG_ENABLED_ATTESTATION = "configEnabledAttestation"

        const val REASON_USER_DISABLED = "userDisabled"
        const val REASON_CONFIGURATION_REMOVED = "configurationRemoved"
        const val REASON_SYSTEM_REBOOT = "systemReboot"
        const val REASON_SYSTEM_LOGOUT = "systemLogout"
        const val REASON_SYSTEM_UPDATE = "systemUpdate"
        const val REASON_PROVIDER_FAILED = "providerFailed"
        const val REASON_FAILED_TO_START = "failedToStart"
        const val REASON_UNKNOWN = "unknown"

        /** Minimum age of a system-teardown stop before a settle hold may record another stop. */
        const val HOLD_SETTLE_GRACE_SECONDS = 120L

        /**
         * This lock lives in the companion, so every instance shares it and two stores over the
         * same file cannot interleave their read-modify-write.
         */
        private val LOG_LOCK = Any()

        /** Every kind other than [TUNNEL_STOPPED] implies the tunnel is on. */
        fun impliesOn(kind: String): Boolean = kind != TUNNEL_STOPPED

        /**
         * A null reason is not a teardown.
         */
        fun isSystemTeardown(reason: String?): Boolean =
            setOf(REASON_PROVIDER_FAILED, REASON_SYSTEM_REBOOT, REASON_SYSTEM_LOGOUT, REASON_SYSTEM_UPDATE)
                .contains(reason)

        /** Maps [REASON_UNKNOWN] to [REASON_PROVIDER_FAILED]; other reasons pass through. */
        fun teardownReason(pending: String): String =
            if (pending == REASON_UNKNOWN) REASON_PROVIDER_FAILED else pending

        /** One second after the last alive moment, but never later than when the gap was noticed. */
        fun gapStopTime(lastAlive: Long, noticedAt: Long): Long = minOf(lastAlive + 1, noticedAt)
    }
}
