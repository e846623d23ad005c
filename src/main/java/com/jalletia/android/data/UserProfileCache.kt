/*
 * Keeps the display name under one key in a private SharedPreferences file. Reads fall back to an
 * empty string, and setName and clear apply asynchronously.
 */
package com.jalletia.android.data

import android.content.Context

/** The display name, kept on the device only. */
class UserProfileCache(context: Context) {
    private val prefs = context.getSharedPreferences("user_profile", Context.MODE_PRIVATE)

    fun getName(): String = prefs.getString(KEY_NAME, "") ?: ""

    fun setName(value: String) = prefs.edit().putString(KEY_NAME, value).apply()

    fun clear() = prefs.edit().clear().apply()

    private companion object {
        const val KEY_NAME = "display_name"
    }
}
