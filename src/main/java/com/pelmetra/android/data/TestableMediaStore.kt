package com.pelmetra.android.data

import com.pelmetra.android.PelmetraEnv
import java.io.File

/** On-disk store of preserved media, one directory per item id. */
class TestableMediaStore(private val root: File = PelmetraEnv.mediaDir) {

    private fun itemDir(id: String): File = File(root, id)

    /** Writes preserved bytes for `(id, filename)` unless that file already exists. */
    fun preserve(id: String, filename: String, data: ByteArray) {
        // The directory is created even when the file already exists, so an id directory can exist
        // with no files in it.
        val dir = itemDir(id).apply { mkdirs() }
        val dest = File(dir, filename)
        // An existing file is never overwritten, even when the new bytes differ.
        if (dest.exists()) return
        // Write failures are swallowed; callers learn of them only via url(). A partly written
        // file is removed, so it is neither reported preserved nor kept from a later preserve.
        runCatching { dest.writeBytes(data) }.onFailure { dest.delete() }
    }

    /** Returns the on-disk file for `(id, filename)`, or null when it isn't preserved. */
    fun url(id: String, filename: String): File? {
        val file = File(itemDir(id), filename)
        return if (file.exists()) file else null
    }

    /** Drops every asset preserved for `id`. */
    fun removeItem(id: String) {
        // A missing directory is a no-op.
        runCatching { itemDir(id).deleteRecursively() }
    }

    /** Removes preserved assets for each of the given ids. */
    fun collectShipped(ids: List<String>) {
        ids.forEach { removeItem(it) }
    }
}
