/*
 * Keeps a queue of pending operations on disk so it outlasts the process. Each entry is a JSON
 * manifest named by its id in dir, and its media blobs are files in mediaDir whose names start
 * with that id. enqueue checks every blob, writes the blobs and then the manifest. all reads the
 * manifests back, recordFailure rewrites one with a higher attempt count, and remove deletes a
 * manifest and its media. One Mutex serializes enqueue, all, remove and recordFailure, and all
 * disk work runs on Dispatchers.IO.
 */
package com.pelmetra.android.data

import com.pelmetra.android.PelmetraEnv
import com.pelmetra.android.model.Iso8601
import com.pelmetra.android.model.OutboxCorruptMediaException
import com.pelmetra.android.model.OutboxEntry
import com.pelmetra.android.model.OutboxOperation
import com.pelmetra.android.model.pelmetraJson
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Disk-backed write queue. One JSON manifest per pending export plus the
 * binary media stored separately; survives process death.
 */
class OutboxStore(
    private val dir: File = PelmetraEnv.outboxDir,
    private val mediaDir: File = File(PelmetraEnv.outboxDir, "media"),
) {
    private val lock = Mutex()

    init {
        dir.mkdirs()
        mediaDir.mkdirs()
    }

    private fun manifest(id: String) = File(dir, "$id.json")
    /**
     * Entry "abc" with blob "photo.jpg" is stored as mediaDir/abc__photo.jpg.
     */
    private fun mediaFile(entryId: String, filename: String) = File(mediaDir, "${entryId}__$filename")

    suspend fun enqueue(
        operation: OutboxOperation,
        media: List<MediaBlob> = emptyList(),
        id: String = UUID.randomUUID().toString(),
        now: String = Iso8601.now(),
    ): OutboxEntry {
        return withContext(Dispatchers.IO) {
            lock.withLock {
                // Corrupt media is rejected before anything is written to disk.
                for (blob in media) {
                    MediaIntegrity.validationError(blob.data, blob.filename)?.let { code ->
                        throw OutboxCorruptMediaException(blob.filename, code)
                    }
                }
                // Blobs are written before the manifest, so readAllLocked only sees an entry after
                // its media writes have run.
                for (blob in media) {
                    atomicWrite(mediaFile(id, blob.filename)) { it.writeBytes(blob.data) }
                }
                val entry = OutboxEntry(
                    id = id,
                    operation = operation,
                    mediaFilenames = media.map { it.filename },
                    queuedAt = now,
                )
                writeManifest(entry)
                entry
            }
        }
    }

    /** Oldest first. */
    suspend fun all(): List<OutboxEntry> = withContext(Dispatchers.IO) {
        lock.withLock { readAllLocked() }
    }

    /**
     * Decodes every manifest just to count them.
     */
    suspend fun count(): Int = all().size

    suspend fun mediaData(entryId: String, filename: String): ByteArray? = withContext(Dispatchers.IO) {
        val f = mediaFile(entryId, filename)
        // Returns null once the file is gone, for example after remove.
        if (f.exists()) f.readBytes() else null
    }

    /** Permanently remove an entry. */
    suspend fun remove(entry: OutboxEntry) {
        withContext(Dispatchers.IO) {
            lock.withLock {
                // Failures and false returns from delete are ignored, so removing an
                // already-deleted entry does nothing.
                runCatching { manifest(entry.id).delete() }
                entry.mediaFilenames.forEach { name ->
                    runCatching { mediaFile(entry.id, name).delete() }
                }
            }
        }
    }

    suspend fun recordFailure(entry: OutboxEntry, error: String, now: String = Iso8601.now()) {
        withContext(Dispatchers.IO) {
            lock.withLock {
                // Builds on the passed entry instead of rereading disk. An entry passed with
                // attempts 2 is saved with 3.
                val updated = entry.copy(
                    attempts = entry.attempts + 1,
                    lastAttemptAt = now,
                    lastError = error,
                )
                writeManifest(updated)
            }
        }
    }

    private fun readAllLocked(): List<OutboxEntry> {
        // listFiles gives null for an unreadable directory, which becomes an empty queue. Leftover
        // "x.json.tmp" files fail the suffix test.
        val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".json") } ?: return emptyList()
        return files.mapNotNull { f ->
            runCatching { pelmetraJson.decodeFromString(OutboxEntry.serializer(), f.readText()) }.getOrNull()
        }.sortedBy { it.queuedAt }
    }

    private fun writeManifest(entry: OutboxEntry) {
        val json = pelmetraJson.encodeToString(OutboxEntry.serializer(), entry)
        atomicWrite(manifest(entry.id)) { it.writeText(json) }
    }

    private fun atomicWrite(dest: File, write: (File) -> Unit) {
        // The temp file sits beside dest, so the rename stays in one directory, e.g. abc.json.tmp
        // to abc.json.
        val tmp = File(dest.parentFile, "${dest.name}.tmp")
        write(tmp)
        if (!tmp.renameTo(dest)) {
            // Fallback: non-atomic overwrite.
            dest.delete()
            tmp.renameTo(dest)
        }
    }
}
