package com.jalletia.android.data

import android.content.Context
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Persists each user's full habit list to a JSON file on device.
 * Keyed by userId so guest and signed-in data never overwrites each other.
 */
class LocalHabitStore(private val context: Context, private val json: Json) {

    private fun file(name: String) = File(context.filesDir, name)

    /**
     * A missing or unparseable file yields an empty map, so the next save rewrites the file with
     * only that save's entries; an unparseable one is first kept aside as `<name>.unreadable`.
     */
    private inline fun <reified T> loadAll(name: String): MutableMap<String, List<T>> {
        val f = file(name)
        if (!f.exists()) return mutableMapOf()
        return runCatching {
            json.decodeFromString<Map<String, List<T>>>(f.readText()).toMutableMap()
        }.getOrElse {
            runCatching { f.copyTo(file("$name.unreadable"), overwrite = true) }
            mutableMapOf()
        }
    }

    /** Written to a temporary file and renamed over the store, so a failed write leaves the old one whole. */
    private inline fun <reified T> saveAll(name: String, map: Map<String, List<T>>) {
        val tmp = file("$name.tmp")
        tmp.writeText(json.encodeToString(map))
        tmp.renameTo(file(name))
    }

    @Synchronized
    fun getHabits(userId: String): List<UserHabit> =
        loadAll<UserHabit>("habits_store.json")[userId.ifEmpty { GUEST_KEY }] ?: emptyList()

    @Synchronized
    fun saveHabits(userId: String, habits: List<UserHabit>) {
        val all = loadAll<UserHabit>("habits_store.json")
        all[userId.ifEmpty { GUEST_KEY }] = habits
        saveAll("habits_store.json", all)
    }

    /**
     * Moves all guest habits into [userId], skipping duplicates.
     * Clears the guest entry after migration.
     */
    @Synchronized
    fun migrateGuestTo(userId: String) {
        // An empty id is not mapped to GUEST_KEY here; returning early avoids moving guest habits
        // under an empty key.
        if (userId.isEmpty()) return
        val all = loadAll<UserHabit>("habits_store.json")
        val guestHabits = all[GUEST_KEY] ?: return
        val existing = all[userId] ?: emptyList()
        // Duplicates match on templateName plus configValue only; existing habits keep their
        // order, new ones are appended.
        val existingKeys = existing.map { it.templateName to it.configValue }.toSet()
        val toMigrate = guestHabits.filter { (it.templateName to it.configValue) !in existingKeys }
        all[userId] = existing + toMigrate
        all.remove(GUEST_KEY)
        saveAll("habits_store.json", all)
    }

    @Synchronized
    fun clear(userId: String) {
        val all = loadAll<UserHabit>("habits_store.json")
        all.remove(userId.ifEmpty { GUEST_KEY })
        saveAll("habits_store.json", all)
    }

    companion object {
        const val GUEST_KEY = "__guest__"
    }
}
