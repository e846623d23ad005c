package com.pelmetra.android.data

import android.content.SharedPreferences
import com.pelmetra.android.PelmetraEnv

/**
 * Centralized loader for app credentials stored in [PelmetraEnv.securePrefs].
 *
 * Two lookup modes:
 *  - [value] reads a single key (trimmed, null/blank-safe).
 *  - The typed accessors ([gitHubPat] / [openRouterKey] / [saveOpenRouterKey]).
 */
object PelmetraCredentials {
    /** Credential keys. */
    object Keys {
        const val GITHUB_PAT = "github_pat"
        const val OPENROUTER = "openrouter_api_key"
        const val ANTHROPIC = "anthropic_api_key"
        const val BLAND_API = "bland_api_key"
        const val BLAND_PHONE = "bland_phone_number"
    }

    /** Trimmed value for `key`, or null when unset/blank. */
    fun value(key: String): String? =
        store.getString(key, null)?.trim()?.takeIf { it.isNotEmpty() }

    /** Persist `value` under `key` (trimmed; blank removes the key). */
    fun set(key: String, value: String?) {
        // Null, empty and whitespace-only input all remove the key; "  abc " is stored as "abc".
        val v = value?.trim().orEmpty()
        if (v.isEmpty()) {
            // apply() writes to disk asynchronously and reports no failure, so only errors thrown
            // synchronously reach callers.
            store.edit().remove(key).apply()
        } else {
            store.edit().putString(key, v).apply()
        }
    }

    /** All non-blank stored string values, keyed by storage key. */
    fun all(): Map<String, String> = buildMap {
        for (entry in store.all) {
            // Non-string entries such as ints, booleans or string sets are skipped.
            val v = (entry.value as? String)?.trim()
            if (!v.isNullOrEmpty()) put(entry.key, v)
        }
    }

    /** GitHub PAT stored under `patKey`, or "". */
    fun gitHubPat(patKey: String): String = value(patKey) ?: ""

    /** OpenRouter API key, or "". */
    fun openRouterKey(): String = value(Keys.OPENROUTER) ?: ""

    /** Persist the OpenRouter API key. Returns null on success, otherwise an error message. */
    fun saveOpenRouterKey(value: String): String? = runCatching {
        set(Keys.OPENROUTER, value)
    }.exceptionOrNull()?.let { it.message ?: "Failed to save key." }

    /**
     * Read through a getter on every access, so the object holds no prefs reference of its own.
     */
    private val store: SharedPreferences
        get() = PelmetraEnv.securePrefs
}
