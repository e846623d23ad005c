/*
 * Keeps lists of Testable as JSON text, one file per folder named from that folder's wire value,
 * and reads them back; save and load find the file through file(), and any encode, decode or I/O
 * failure is swallowed, so a failed load yields an empty list.
 */
package com.pelmetra.android.data

import com.pelmetra.android.PelmetraEnv
import com.pelmetra.android.model.Testable
import com.pelmetra.android.model.TestableFolder
import com.pelmetra.android.model.pelmetraJson
import java.io.File
import kotlinx.serialization.builtins.ListSerializer

/** Tiny on-disk JSON cache of the listed pelmetra. One file per folder. */
class PelmetraCache(private val dir: File = File(PelmetraEnv.cacheDir, "pelmetra").apply { mkdirs() }) {
    private fun file(folder: TestableFolder) = File(dir, "${folder.wire}.json")

    fun save(pelmetra: List<Testable>, folder: TestableFolder) {
        runCatching {
            val text = pelmetraJson.encodeToString(ListSerializer(Testable.serializer()), pelmetra)
            file(folder).writeText(text)
        }
    }

    fun load(folder: TestableFolder): List<Testable> {
        val f = file(folder)
        // A missing file means this folder was never saved, so return empty without reading
        // anything.
        if (!f.exists()) return emptyList()
        return runCatching {
            pelmetraJson.decodeFromString(ListSerializer(Testable.serializer()), f.readText())
        }.getOrDefault(emptyList())
    }
}
