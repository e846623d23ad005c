package com.jalletia.android.ui

import android.content.Context
import android.content.SharedPreferences

/**
 * Where settings live: one on-device prefs file. Read with `rememberSetting` so any screen that opens
 * reflects the latest value.
 *
 * Each setting is its own key with an in-memory default: [GRID_COLUMNS] (Int) and [HIDE_LABELS] (Boolean).
 */
object AppSettings {
    /** The on-device prefs file. */
    const val PREFS = "settings"

    /** Columns in the habit grid (1…4). Default **2**. */
    const val GRID_COLUMNS = "habits.gridColumns"

    /** Hide habit names on tiles (emoji-only). Default **false** — names visible by default. */
    const val HIDE_LABELS = "habits.hideLabels"

    /** The grid-size row offers exactly 1, 2, 3, 4. */
    val COLUMN_CHOICES = listOf(1, 2, 3, 4)

    /**
     * Returned only while the key has never been written; nothing is stored until a setting is
     * changed.
     */
    const val DEFAULT_GRID_COLUMNS = 2
    const val DEFAULT_HIDE_LABELS = false

    /**
     * Each call opens the same file name, so all screens and change listeners share the same
     * SharedPreferences and see each other's writes.
     */
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
