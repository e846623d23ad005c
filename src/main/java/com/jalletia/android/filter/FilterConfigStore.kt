package com.jalletia.android.filter

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Holds the on-device copy of the account's filter list. Persists it so it survives relaunches, and records whether
 * an edit is still waiting to be pushed.
 *
 * An edit is applied and persisted immediately. The "in sync" check compares the `enforced` snapshot (the set the
 * live blocker actually enforces) against the current set.
 */
object FilterConfigStore {
    private const val FILE_NAME = "filter_block_set.json"

    private var file: File? = null
    private val _set = MutableStateFlow(FilterBlockSet())

    /** The current filter block set. */
    val set: StateFlow<FilterBlockSet> = _set.asStateFlow()

    /** True while a local edit has not yet been pushed. */
    @Volatile
    var hasUnsyncedLocalEdit: Boolean = false
        private set

    /** The user id this on-device list belongs to (null if none). */
    @Volatile
    var ownerUserId: String? = null
        private set

    /** Called after every local edit. */
    @Volatile
    var onLocalEdit: (() -> Unit)? = null

    private val _enforced = MutableStateFlow<FilterBlockSet?>(null)

    /** The set the live blocker actually enforces; null if unknown. */
    val enforced: StateFlow<FilterBlockSet?> = _enforced.asStateFlow()

    /**
     * True when the live blocker enforces exactly the current list, false when they differ, null when not comparable
     * (blocker off or no enforced snapshot).
     */
    fun inSync(): Boolean? {
        if (!JalleTiaVpnService.isRunning) return null
        val applied = _enforced.value ?: return null
        val current = _set.value
        // Only the blocked and effective allowed domains are compared; other fields may differ
        // while still counting as in sync.
        return applied.blockedDomains == current.blockedDomains && applied.effectiveAllowedDomains == current.effectiveAllowedDomains
    }

    /**
     * Loads a saved list on launch (the blocked site set + the enforced snapshot). Idempotent.
     */
    @Synchronized
    fun load(context: Context) {
        // The file is assigned before reading, so a second call returns at once even if the first
        // read failed. Until this runs, persist() has no file and writes nothing.
        if (file != null) return
        val f = File(context.applicationContext.filesDir, FILE_NAME).also { file = it }
        // A missing or unparsable file leaves the defaults: an empty set, no enforced snapshot,
        // not unsynced and no owner.
        runCatching {
            val root = JSONObject(f.readText())
            val set: JSONObject? = root.optJSONObject("set")
            // When there is no "set" object, the root itself is parsed as the set.
            _set.value = FilterBlockSet.fromJson(set ?: root)
            val enforced: JSONObject? = root.optJSONObject("enforced")
            _enforced.value = enforced?.let { j -> FilterBlockSet.fromJson(j) }
            hasUnsyncedLocalEdit = root.optBoolean("unsynced", false)
            // optString yields an empty string for a missing key, which is mapped to no owner.
            ownerUserId = root.optString("owner").takeIf { s -> s.isNotEmpty() }
        }
        // Settle any pending edits that are already due.
        settleDueEdits()
    }

    /**
     * Commits an edit locally (persisted, visible immediately), marks the set as unsynced and notifies [onLocalEdit].
     */
    fun update(transform: (FilterBlockSet) -> FilterBlockSet) {
        _set.value = transform(_set.value)
        // The flag is raised before persisting so the set and the flag reach disk together.
        hasUnsyncedLocalEdit = true
        persist()
        onLocalEdit?.invoke()
    }

    /**
     * Adopts a fetched list: replaces the list, clears the unsynced flag, records [userId] as the owner and
     * overwrites the on-disk copy.
     */
    fun adopt(remote: FilterBlockSet, userId: String) {
        _set.value = remote
        hasUnsyncedLocalEdit = false
        ownerUserId = userId
        persist()
    }

    /** Marks [userId] as the account whose list is on this device, and that the list is exactly what the account has. */
    fun markPushed(userId: String) {
        hasUnsyncedLocalEdit = false
        ownerUserId = userId
        persist()
    }

    /**
     * Settles any pending edits that have come due; persists only when something changed.
     */
    fun settleDueEdits() {
        // A null result means nothing came due, so nothing is written. Settling does not mark the
        // set unsynced or call onLocalEdit.
        _set.value.settlePendingEdits()?.let { _set.value = it; persist() }
    }

    /** Records the exact block-set the live blocker applies, for the in-sync check. */
    fun markEnforced(applied: FilterBlockSet?) {
        _enforced.value = applied
        persist()
    }

    private fun persist() {
        val f = file ?: return
        val root = JSONObject()
        root.put("set", _set.value.toJson())
        _enforced.value?.let { root.put("enforced", it.toJson()) }
        root.put("unsynced", hasUnsyncedLocalEdit)
        ownerUserId?.let { root.put("owner", it) }
        // Write errors are swallowed, so memory can be ahead of disk until the next successful
        // persist.
        runCatching { f.writeText(root.toString()) }
    }
}
