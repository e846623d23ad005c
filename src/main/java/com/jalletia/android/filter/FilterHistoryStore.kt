package com.jalletia.android.filter

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** The filter-history file cache: the account feed persisted synchronously, so the history
 *  screen can render the last-known state without a network round trip. */
object FilterHistoryStore {

    private var file: File? = null

    /** Current device statuses as last published from the feed. */
    private val _devices = MutableStateFlow<List<FilterDeviceStatus>>(emptyList())
    val devices: StateFlow<List<FilterDeviceStatus>> = _devices.asStateFlow()

    /** The event log. */
    private val _events = MutableStateFlow<List<FilterStatusEvent>>(emptyList())
    val events: StateFlow<List<FilterStatusEvent>> = _events.asStateFlow()

    /** True once a cache or live feed has provided state; renderers use unloaded to mean
     *  "nothing known yet" rather than "known empty". */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    /** Open the cache and restore its last synced state — synchronously, so the screen has
     *  it on the first frame. Safe to call repeatedly. */
    @Synchronized
    fun load(context: Context) {
        // After the first call has set the file, later calls return at once and never reread the
        // cache.
        if (file != null) return
        val f = File(context.applicationContext.filesDir, FILE_NAME)
        file = f
        // An unreadable or missing cache is ignored; state starts empty.
        runCatching {
            val root = JSONObject(f.readText())
            _devices.value = root.optJSONArray("devices")
                ?.mapObjects { it.toDeviceStatus() } ?: emptyList()
            _events.value = root.optJSONArray("events")
                ?.mapObjects { it.toStatusEvent() } ?: emptyList()
            // A cache holding only empty lists leaves loaded false, so the screen treats it as
            // nothing known yet rather than known empty.
            if (_devices.value.isNotEmpty() || _events.value.isNotEmpty()) _loaded.value = true
        }
    }

    /** Replace both feeds and persist. The repository computes the two lists together so
     *  this stays one write. */
    fun publish(devices: List<FilterDeviceStatus>, events: List<FilterStatusEvent>) {
        _devices.value = devices
        _events.value = events
        _loaded.value = true
        persist()
    }

    /** The device list with this device's row reconciled to the live [running] flag. */
    fun liveAdjusted(thisDeviceId: String, running: Boolean): List<FilterDeviceStatus> =
        _devices.value.map { if (it.deviceId == thisDeviceId) it.copy(isOn = running) else it }

    /**
     * Does nothing until load has set the file; a publish before load updates memory only.
     */
    private fun persist() {
        val f = file ?: return
        val root = JSONObject()
        root.put("devices", JSONArray().also { array -> _devices.value.forEach { array.put(it.toJson()) } })
        root.put("events", JSONArray().also { array -> _events.value.forEach { array.put(it.toJson()) } })
        // A failed write is ignored; the in-memory state stays current.
        runCatching { f.writeText(root.toString()) }
    }

    /**
     * Entries that are not JSON objects are skipped, so a malformed cache entry drops out instead
     * of failing the whole list.
     */
    private fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
        (0 until length()).mapNotNull { optJSONObject(it)?.let(transform) }

    private fun FilterDeviceStatus.toJson(): JSONObject = JSONObject().apply {
        put("device_id", deviceId)
        put("platform", platform)
        put("is_on", isOn)
        put("signed_out", signedOut)
        // Null timestamps are left out rather than written as JSON null, and optLongOrNull reads a
        // missing key back as null rather than 0.
        lastOffAt?.let { put("last_off_at", it) }
        lastEventAt?.let { put("last_event_at", it) }
        enrolledAt?.let { put("enrolled_at", it) }
        retiredAt?.let { put("retired_at", it) }
    }

    /**
     * Missing string fields read back as empty strings and missing booleans as false.
     */
    private fun JSONObject.toDeviceStatus(): FilterDeviceStatus = FilterDeviceStatus(
        deviceId = optString("device_id"),
        platform = optString("platform"),
        isOn = optBoolean("is_on"),
        signedOut = optBoolean("signed_out"),
        lastOffAt = optLongOrNull("last_off_at"),
        lastEventAt = optLongOrNull("last_event_at"),
        enrolledAt = optLongOrNull("enrolled_at"),
        retiredAt = optLongOrNull("retired_at"),
    )

    private fun FilterStatusEvent.toJson(): JSONObject = JSONObject().apply {
        put("device_id", deviceId)
        put("platform", platform)
        put("at", at)
        put("is_on", isOn)
        // A null reason is omitted; on load both a missing and an empty reason come back as null.
        reason?.let { put("reason", it) }
    }

    private fun JSONObject.toStatusEvent(): FilterStatusEvent = FilterStatusEvent(
        deviceId = optString("device_id"),
        platform = optString("platform"),
        at = optLong("at"),
        isOn = optBoolean("is_on"),
        reason = optString("reason").ifEmpty { null },
    )

    /**
     * Without the has and isNull checks, optLong would turn an absent value into 0.
     */
    private fun JSONObject.optLongOrNull(name: String): Long? =
        if (has(name) && !isNull(name)) optLong(name) else null

    private const val FILE_NAME = "filter_history_cache.json"
}
