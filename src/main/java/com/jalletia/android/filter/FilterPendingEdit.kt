package com.jalletia.android.filter

import org.json.JSONObject

/**
 * One queued set-change that has not landed yet. Kept in milliseconds and
 * converted to Apple reference time when written as JSON.
 */
data class FilterPendingEdit(
    val kind: Kind,
    val value: String,
    /** When this edit lands, ms-since-epoch. */
    val landsAt: Long,
) {
    /**
     * The wire strings are what toJson writes and fromJson matches, so renaming one makes stored
     * edits of that kind unreadable.
     */
    enum class Kind(val wire: String) {
        ALLOW_DOMAIN("allowDomain"),
        UNBLOCK_DOMAIN("unblockDomain"),
        REMOVE_BUNDLE("removeBundle");

        companion object {
            fun from(wire: String): Kind? = entries.firstOrNull { it.wire == wire }
        }
    }

    /** Id made of the kind's wire name plus the value. */
    val id: String get() = "${kind.wire}:$value"

    /** JSON shape with [landsAt] written as Apple reference time. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("kind", kind.wire)
        put("value", value)
        put("landsAt", FilterBlockSet.toAppleTime(landsAt))
    }

    companion object {
        /** Returns null on an unknown kind or an empty value. */
        fun fromJson(o: JSONObject): FilterPendingEdit? {
            val kind = Kind.from(o.optString("kind")) ?: return null
            // optString gives an empty string for a missing key, so a missing value and an empty
            // one both drop the edit.
            val value = o.optString("value").takeIf { it.isNotEmpty() } ?: return null
            return FilterPendingEdit(
                kind = kind,
                value = value,
                landsAt = FilterBlockSet.fromAppleTime(o.optDouble("landsAt")),
            )
        }
    }
}
