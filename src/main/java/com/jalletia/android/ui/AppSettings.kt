package com.jalletia.android.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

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

/**
 * A Compose-observable view of a single setting that writes through on change **and** re-reads when the
 * backing value changes elsewhere (so two screens stay in sync). `T` is `Int` or `Boolean`.
 */
@Composable
fun <T : Any> rememberSetting(key: String, default: T): MutableState<T> {
    val context = LocalContext.current
    val prefs = remember(context) { AppSettings.prefs(context) }
    // Keyed on [key] only, so a new key gets a fresh state; a changed [default] alone is not
    // re-read here.
    val state = remember(key) { mutableStateOf(read(prefs, key, default)) }

    DisposableEffect(prefs, key) {
        // Refresh once on (re)attach to pick up changes made while this screen wasn't composed.
        state.value = read(prefs, key, default)
        // Pick up a change made elsewhere (another screen, or this value set from there).
        val observer = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
            if (changed == key) state.value = read(prefs, key, default)
        }
        // SharedPreferences keeps listeners only weakly, so the onDispose lambda holding
        // [observer] is what keeps it alive until it is unregistered.
        prefs.registerOnSharedPreferenceChangeListener(observer)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(observer) }
    }

    return remember(state) {
        object : MutableState<T> {
            override var value: T
                get() = state.value
                set(newValue) {
                    state.value = newValue
                    // apply() updates memory at once and writes to disk in the background; the
                    // listener above then re-reads the same value, so nothing conflicts.
                    with(prefs.edit()) {
                        // Other types never get this far, because read() already threw for them
                        // when the state was created.
                        when (newValue) {
                            is Int -> putInt(key, newValue)
                            is Boolean -> putBoolean(key, newValue)
                            else -> error("unsupported setting type")
                        }
                        apply()
                    }
                }

            override fun component1(): T = value
            override fun component2(): (T) -> Unit = { value = it }
        }
    }
}

/**
 * The casts hold because each branch returns the same runtime type as [default].
 */
@Suppress("UNCHECKED_CAST")
private fun <T : Any> read(prefs: SharedPreferences, key: String, default: T): T = when (default) {
    is Int -> prefs.getInt(key, default) as T
    is Boolean -> prefs.getBoolean(key, default) as T
    else -> error("rememberSetting supports Int and Boolean, not ${default::class}")
}
