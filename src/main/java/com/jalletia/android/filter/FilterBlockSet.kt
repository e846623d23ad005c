package com.jalletia.android.filter

import org.json.JSONArray
import org.json.JSONObject

/**
 * The user's web-filter settings: custom blocked domains, the allowlist, the enabled
 * built-in bundles, the lock delay and the edits queued behind it.
 *
 * Edits that make the filter easier (allowing, unblocking, removing a bundle) are queued
 * as [FilterPendingEdit]s while a lock delay is set, and applied by [settlePendingEdits]
 * once their time has come.
 */
data class FilterBlockSet(
    val customDomains: List<String> = emptyList(),
    val allowedDomains: List<String> = emptyList(),
    val enabledBundleIds: List<String> = emptyList(),
    val lockDelaySeconds: Long = 0,
    val pendingLockDelaySeconds: Long? = null,
    val lockDelayChangeAt: Long? = null, // epoch seconds
    val pendingEdits: List<FilterPendingEdit> = emptyList(),
    // On/off toggles kept inside the set; absent from the JSON they default to ON.
    val adultFilterEnabled: Boolean = true,
    val vpnFilterEnabled: Boolean = true,
) {
    enum class DomainStatus { ALLOWED, BLOCKED, NONE }

    /**
     * A delay of 0 means edits apply at once.
     */
    val lockDelayEnabled: Boolean
        get() = lockDelaySeconds > 0

    // ---------- derived sets ----------

    /** Everything to block: enabled bundles + custom domains + the VPN blocklist when enabled. */
    val blockedDomains: Set<String>
        get() {
            val out = mutableListOf<String>()
            for (id in enabledBundleIds) {
                // Unknown bundle ids yield `null` and are skipped.
                FilterBlockBundle.bundle(id)?.let { out.addAll(it.domains) }
            }
            out.addAll(customDomains)
            if (vpnFilterEnabled) out.addAll(FilterVPNBlocklist.domains)
            return out.map { normalize(it) }.filter { it.isNotEmpty() }.toSet()
        }

    /** What is let through: the user's allowlist + BASE_ALLOWLIST. */
    val effectiveAllowedDomains: Set<String>
        get() = (allowedDomains.map { normalize(it) } + BASE_ALLOWLIST)
            .filter { it.isNotEmpty() }.toSet()

    // ---------- user-intent editing (lock-delay aware) ----------

    /** "Always allow" a domain. Queued while the lock delay is on. */
    fun addAllowed(raw: String, now: Long = nowSeconds()): FilterBlockSet {
        val domain = normalize(raw)
        // This checks only the applied allowlist. A repeat of a queued allow is absorbed by
        // queueEdit.
        if (domain.isEmpty() || domain in allowedDomains) return this
        return if (lockDelayEnabled)
            queueEdit(FilterPendingEdit.Kind.ALLOW_DOMAIN, domain, now)
        else copy(allowedDomains = allowedDomains + domain)
    }

    /** Remove a domain from the allowlist. Always immediate. */
    fun removeAllowed(raw: String): FilterBlockSet {
        val domain = normalize(raw)
        // A queued edit allowing this domain is cancelled as well.
        val pending = pendingEdits.filterNot {
            it.kind == FilterPendingEdit.Kind.ALLOW_DOMAIN && it.value == domain
        }
        return copy(allowedDomains = allowedDomains - domain, pendingEdits = pending)
    }

    /** "Always block" a domain. Always immediate. */
    fun addBlocked(raw: String): FilterBlockSet {
        val domain = normalize(raw)
        if (domain.isEmpty()) return this
        val custom = if (domain in customDomains) customDomains else customDomains + domain
        // Re-blocking cancels a queued unblock of the same domain.
        val pending = pendingEdits.filterNot {
            it.kind == FilterPendingEdit.Kind.UNBLOCK_DOMAIN && it.value == domain
        }
        return copy(customDomains = custom, pendingEdits = pending)
    }

    /** Unblock a custom domain. Queued while the lock delay is on. */
    fun removeBlocked(raw: String, now: Long = nowSeconds()): FilterBlockSet {
        val domain = normalize(raw)
        return when {
            // Without a delay, removal is immediate and a no-op for an absent domain. With one,
            // only custom domains are queued, so bundle domains cannot be unblocked here.
            !lockDelayEnabled -> copy(customDomains = customDomains - domain)
            domain !in customDomains -> this
            else -> queueEdit(FilterPendingEdit.Kind.UNBLOCK_DOMAIN, domain, now)
        }
    }

    /** Stop blocking a built-in bundle. Queued while the lock delay is on. */
    fun removeBundle(id: String, now: Long = nowSeconds()): FilterBlockSet = when {
        !lockDelayEnabled -> copy(enabledBundleIds = enabledBundleIds - id)
        id !in enabledBundleIds -> this
        else -> queueEdit(FilterPendingEdit.Kind.REMOVE_BUNDLE, id, now)
    }

    // ---------- status matching ----------

    /**
     * The status of [raw] by what this user asked for. The allowlist is checked first, so
     * a domain that is both allowed and blocked reads ALLOWED.
     */
    fun userStatus(raw: String): DomainStatus {
        val domain = normalize(raw)
        // Only the user's allowlist is consulted here, not BASE_ALLOWLIST.
        val allow = allowedDomains.map { normalize(it) }.toSet()
        if (matches(domain, allow)) return DomainStatus.ALLOWED
        // The custom list is not cleared by allowing a domain, so a domain on both lists reads
        // ALLOWED.
        if (matches(domain, blockedDomains)) return DomainStatus.BLOCKED
        return DomainStatus.NONE
    }

    /**
     * Commit any pending edits whose time has come, applying a due lock-delay change first.
     * Returns the settled set, or `null` if nothing was due.
     *
     * When a lock-delay change lands, the new delay takes effect, the pending change is
     * cleared, and every queued edit is pulled in to land no later than `now` + the new delay.
     */
    fun settlePendingEdits(now: Long = nowSeconds()): FilterBlockSet? {
        var next = this
        var changed = false

        // A due delay change is applied before edits are settled, so the cap below uses the new
        // delay. For example, at now = 1000, a drop from 3600 to 60 pulls an edit due at 4600 in
        // to 1060, while an edit due at 1030 keeps its time.
        next.lockDelayChangeAt?.let { changeAt ->
            if (now >= changeAt) {
                // With no pending value, the current delay is kept and only the cap is applied.
                val landed = next.pendingLockDelaySeconds ?: next.lockDelaySeconds
                val cap = now + landed
                val capped = next.pendingEdits.map { edit ->
                    if (edit.landsAt > cap) edit.copy(landsAt = cap) else edit
                }
                next = next.copy(
                    lockDelaySeconds = landed,
                    pendingLockDelaySeconds = null,
                    lockDelayChangeAt = null,
                    pendingEdits = capped,
                )
                changed = true
            }
        }

        // This uses the same `now >= landsAt` test as `remaining` below, so every edit is either
        // applied or kept, never both and never dropped.
        val due = next.pendingEdits.filter { now >= it.landsAt }
        if (due.isNotEmpty()) {
            var allowed = next.allowedDomains
            var custom = next.customDomains
            var bundles = next.enabledBundleIds
            for (edit in due) {
                when (edit.kind) {
                    FilterPendingEdit.Kind.ALLOW_DOMAIN ->
                        if (edit.value !in allowed) allowed = allowed + edit.value
                    FilterPendingEdit.Kind.UNBLOCK_DOMAIN -> custom = custom - edit.value
                    FilterPendingEdit.Kind.REMOVE_BUNDLE -> bundles = bundles - edit.value
                }
            }
            val remaining = next.pendingEdits.filterNot { now >= it.landsAt }
            next = next.copy(
                customDomains = custom,
                allowedDomains = allowed,
                enabledBundleIds = bundles,
                pendingEdits = remaining,
            )
            changed = true
        }
        // `null` means nothing changed, so callers can skip a save.
        return if (changed) next else null
    }

    /**
     * Switch the lock delay off entirely: clears the delay, any pending delay change, and
     * drops every queued edit without applying it.
     */
    fun forceLockDelayOff(): FilterBlockSet = copy(
        lockDelaySeconds = 0,
        pendingLockDelaySeconds = null,
        lockDelayChangeAt = null,
        pendingEdits = emptyList(),
    )

    // ---------- internals ----------

    private fun queueEdit(kind: FilterPendingEdit.Kind, value: String, now: Long): FilterBlockSet {
        // A repeat request for the same kind and value keeps the earlier landsAt, so asking again
        // never restarts the wait.
        val dup = pendingEdits.any { it.kind == kind && it.value == value }
        if (dup) return this
        // For example, now = 1000 with a delay of 3600 lands at 4600.
        val edit = FilterPendingEdit(kind, value, landsAt = now + lockDelaySeconds)
        return copy(pendingEdits = pendingEdits + edit)
    }

    /** Drop a queued edit before it lands. */
    fun cancelPendingEdit(id: String): FilterBlockSet =
        copy(pendingEdits = pendingEdits.filterNot { it.id == id })

    /** The pending edit for a given domain + kind, if one is queued. */
    fun pendingEdit(kind: FilterPendingEdit.Kind, value: String): FilterPendingEdit? =
        pendingEdits.firstOrNull { it.kind == kind && it.value == value }

    /**
     * Withdraw a pending move to allowed: cancel both the pending allow and the pending
     * unblock for [raw], so the domain stays blocked and is never allowed.
     */
    fun cancelMoveToAllowed(raw: String): FilterBlockSet {
        val domain = normalize(raw)
        val pending = pendingEdits.filterNot {
            it.value == domain && (it.kind == FilterPendingEdit.Kind.ALLOW_DOMAIN ||
                it.kind == FilterPendingEdit.Kind.UNBLOCK_DOMAIN)
        }
        return copy(pendingEdits = pending)
    }

    /**
     * Move a custom-blocked domain onto the allowlist: unblock it and allow it. Both edits
     * are immediate without a lock delay and queued with one.
     */
    fun moveToAllowed(raw: String, now: Long = nowSeconds()): FilterBlockSet {
        val domain = normalize(raw)
        if (domain.isEmpty()) return this
        // The unblock goes first, and with a delay both edits are queued with the same landsAt.
        return removeBlocked(domain, now).addAllowed(domain, now)
    }

    /** Move an allowed domain back to blocked. Always immediate. */
    fun moveToBlocked(raw: String): FilterBlockSet {
        val domain = normalize(raw)
        if (domain.isEmpty()) return this
        // The domain is taken off the allowlist first, because userStatus checks the allowlist
        // before blocks.
        return removeAllowed(domain).addBlocked(domain)
    }

    /** Serialize to the synced JSON shape; lockDelayChangeAt is written as Apple-epoch seconds. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("adultFilterEnabled", adultFilterEnabled)
        put("vpnFilterEnabled", vpnFilterEnabled)
        put("enabledBundleIds", JSONArray(enabledBundleIds))
        put("customDomains", JSONArray(customDomains))
        put("monasteryAllowlist", JSONArray(allowedDomains))
        put("lockDelaySeconds", lockDelaySeconds)
        // This key is omitted when unset. fromJson reads an absent key or a JSON null as `null`.
        pendingLockDelaySeconds?.let { put("pendingLockDelaySeconds", it) }
        lockDelayChangeAt?.let { put("lockDelayChangeAt", toAppleTime(it)) }
        val edits = JSONArray()
        for (e in pendingEdits) edits.put(e.toJson())
        put("pendingEdits", edits)
    }

    companion object {
        /** Infrastructure domains that are always let through. */
        val BASE_ALLOWLIST = listOf(
            "google.com", "googleapis.com", "gstatic.com", "android.com",
            "googleusercontent.com", "mtalk.google.com", "dl.google.com",
            "jalletia.com", "supabase.co", "supabase.in", "supabase.com",
            "github.com", "githubusercontent.com", "api.github.com",
        )

        /** The longest lock delay accepted when parsing: 4 hours. */
        const val MAX_LOCK_DELAY_SECONDS = 4L * 60 * 60

        // ---------- matching ----------

        /** Subdomain-aware host match: exact hit, or either side is a parent of the other. */
        fun matches(host: String, set: Set<String>): Boolean {
            if (host.isEmpty()) return false
            if (host in set) return true
            // The dot prefix keeps "notexample.com" from matching "example.com". Both directions
            // count, so host "example.com" matches the entry "m.example.com" as well as the other
            // way round.
            return set.any { entry ->
                entry.isNotEmpty() && (host.endsWith(".$entry") || entry.endsWith(".$host"))
            }
        }

        /** Lowercases, strips any scheme, path and leading "www.". */
        fun normalize(raw: String): String {
            var d = raw.trim().lowercase()
            val schemeRange = d.indexOf("://")
            if (schemeRange >= 0) d = d.substring(schemeRange + 3)
            val slash = d.indexOf('/')
            if (slash >= 0) d = d.substring(0, slash)
            if (d.startsWith("www.")) d = d.substring(4)
            return d
        }

        /**
         * Milliseconds are truncated to whole seconds.
         */
        fun nowSeconds(): Long = System.currentTimeMillis() / 1000L

        // ---------- Apple ↔ Unix epoch ----------

        /** Apple's reference date (2001-01-01) expressed as Unix seconds. */
        private const val APPLE_EPOCH_OFFSET = 978307200L

        /** Encode a unix-second instant as Apple-epoch seconds. */
        fun toAppleTime(epochSeconds: Long): Double = (epochSeconds - APPLE_EPOCH_OFFSET).toDouble()

        /** Decode Apple-epoch seconds back to a unix-second instant. */
        fun fromAppleTime(appleSeconds: Double): Long = appleSeconds.toLong() + APPLE_EPOCH_OFFSET

        /**
         * Parse one-domain-per-line (or comma/space/tab separated) text into clean,
         * distinct domains; entries without a dot are dropped.
         */
        fun parseDomainList(text: String): List<String> =
            text.split('\n', ',', ' ', '\t')
                .map { normalize(it) }
                .filter { it.isNotEmpty() && '.' in it }
                .distinct()

        // ---------- wire parsing ----------

        /**
         * Parse the synced filter settings JSON. Missing fields fall back to defaults; the
         * lock delay is clamped to [0, MAX_LOCK_DELAY_SECONDS].
         */
        fun fromJson(o: JSONObject): FilterBlockSet {
            val edits = o.optJSONArray("pendingEdits") ?: JSONArray()
            return FilterBlockSet(
                // Older key names kept as a read fallback.
                customDomains = o.stringList("customDomains", "blocked"),
                allowedDomains = o.stringList("monasteryAllowlist", "allowed"),
                enabledBundleIds = o.stringList("enabledBundleIds"),
                lockDelaySeconds = o.optLong("lockDelaySeconds", 0L)
                    .coerceIn(0L, MAX_LOCK_DELAY_SECONDS),
                pendingLockDelaySeconds =
                    if (o.has("pendingLockDelaySeconds") && !o.isNull("pendingLockDelaySeconds"))
                        o.optLong("pendingLockDelaySeconds") else null,
                lockDelayChangeAt =
                    if (o.has("lockDelayChangeAt") && !o.isNull("lockDelayChangeAt"))
                        fromAppleTime(o.optDouble("lockDelayChangeAt")) else null,
                pendingEdits = (0 until edits.length()).mapNotNull { i ->
                    edits.optJSONObject(i)?.let { FilterPendingEdit.fromJson(it) }
                },
                adultFilterEnabled = o.optBoolean("adultFilterEnabled", true),
                vpnFilterEnabled = o.optBoolean("vpnFilterEnabled", true),
            )
        }

        // The non-empty strings of the first of [keys] that holds an array.
        private fun JSONObject.stringList(vararg keys: String): List<String> {
            for (k in keys) {
                // The first key holding an array wins even when that array is empty, so the
                // fallback key is read only when the earlier key is absent or not an array.
                val arr = optJSONArray(k) ?: continue
                return (0 until arr.length()).mapNotNull { i -> arr.optString(i).takeIf { s -> s.isNotEmpty() } }
            }
            return emptyList()
        }
    }
}
