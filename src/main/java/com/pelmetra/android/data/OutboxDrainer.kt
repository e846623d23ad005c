/*
 * Replays queued outbox entries against the remote store and removes each one once it succeeds or
 * is found already applied; otherwise it records a failure on the entry. drain walks store.all(),
 * applies the retry gate, and asks isObsolete before calling execute, which dispatches on the
 * operation kind. Before each write, reconcile merges the local testable with the remote copy.
 * After a successful execute, preserveMedia copies the entry's media into mediaStore before the
 * entry is removed.
 */
package com.pelmetra.android.data

import com.pelmetra.android.github.GitHubClientError
import com.pelmetra.android.github.OutboxRemote
import com.pelmetra.android.model.OutboxEntry
import com.pelmetra.android.model.OutboxOperation
import com.pelmetra.android.model.Testable
import com.pelmetra.android.model.TestableFolder
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.CancellationException

class OutboxDrainer(
    private val store: OutboxStore,
    private val remote: OutboxRemote,
    private val mediaStore: TestableMediaStore,
) {
    private fun nowEpoch(): Long = OffsetDateTime.now(ZoneOffset.UTC).toEpochSecond()

    /**
     * With force, backoff is skipped only for entries that are not stuck; stuck entries still wait
     * for isReadyToRetry. The result holds the confirmed and failed counts plus how many entries
     * remain in the store.
     */
    suspend fun drain(force: Boolean = false): OutboxDrainResult {
        var confirmed = 0
        var failed = 0
        // The time is read once before the loop, so every entry is judged against the same moment.
        val now = nowEpoch()

        for (entry in store.all()) {
            val bypassBackoff = force && !entry.isStuck(now)
            if (!bypassBackoff && !entry.isReadyToRetry(now)) continue

            // An entry whose effect is already visible remotely counts as confirmed without any
            // write.
            if (isObsolete(entry)) {
                store.remove(entry)
                confirmed++
                continue
            }

            try {
                execute(entry)
                preserveMedia(entry)
                store.remove(entry)
                confirmed++
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled coroutine stops instead of being
                // recorded as an entry failure.
                if (e is CancellationException) throw e
                // A conflict can mean an earlier attempt already landed, so the obsolete check
                // decides whether the entry counts as done.
                if (e is GitHubClientError.Conflict && isObsolete(entry)) {
                    store.remove(entry)
                    confirmed++
                } else {
                    store.recordFailure(entry, describe(e))
                    failed++
                }
            }
        }

        return OutboxDrainResult(confirmed, failed, store.count())
    }

    private suspend fun execute(entry: OutboxEntry) {
        when (val op = entry.operation) {
            is OutboxOperation.Create -> {
                // Create uploads its media before writing the testable, while Verdict uploads
                // media after the write.
                uploadAllMedia(entry, op.folder, op.testable.id)
                val merged = reconcile(op.testable, op.folder)
                remote.createTestable(merged, op.folder)
            }
            is OutboxOperation.Update -> {
                val merged = reconcile(op.testable, op.folder)
                remote.createTestable(merged, op.folder)
            }
            is OutboxOperation.Verdict -> {
                val merged = reconcile(op.testable, op.source)
                // The destination write comes first, then media, then source cleanup only when the
                // folders differ, which is the order isObsolete assumes for verdicts.
                remote.createTestable(merged, op.destination)
                uploadAllMedia(entry, op.destination, op.testable.id)
                if (op.destination != op.source) {
                    remote.moveTestableCleanup(op.testable.id, op.source)
                }
            }
            is OutboxOperation.Move ->
                remote.moveTestable(op.id, op.from, op.to)
            is OutboxOperation.Cleanup ->
                remote.moveTestableCleanup(op.id, op.folder)
        }
    }

    /** Uploads every media file stored with the entry; missing data is skipped. */
    private suspend fun uploadAllMedia(
        entry: OutboxEntry,
        folder: TestableFolder,
        testableId: String,
    ) {
        for (filename in entry.mediaFilenames) {
            val data = store.mediaData(entry.id, filename) ?: continue
            remote.uploadMedia(data, filename, testableId, folder)
        }
    }

    /** Merges with the remote copy, preferring progress, so replay never regresses it. */
    private suspend fun reconcile(local: Testable, folder: TestableFolder): Testable =
        try {
            // Only FileNotFound falls back to the unmerged local copy; other errors reach drain's
            // catch.
            val remoteCopy = remote.fetchTestable(local.id, folder)
            local.mergedPreferringProgress(remoteCopy)
        } catch (_: GitHubClientError.FileNotFound) {
            local
        }

    private suspend fun isObsolete(entry: OutboxEntry): Boolean {
        return when (val op = entry.operation) {
            is OutboxOperation.Create ->
                existsInAnyFolder(op.testable.id, except = op.folder)
            is OutboxOperation.Verdict ->
                // The media upload and the source cleanup follow the write, so a verdict is done
                // only once its source copy is gone too.
                op.destination == TestableFolder.DONE &&
                    runCatching { remote.testableExists(op.testable.id, TestableFolder.DONE) }
                        .getOrDefault(false) &&
                    !runCatching { remote.testableExists(op.testable.id, op.source) }.getOrDefault(true)
            is OutboxOperation.Move -> {
                val inDest = runCatching { remote.testableExists(op.id, op.to) }.getOrDefault(false)
                val inSource = runCatching { remote.testableExists(op.id, op.from) }.getOrDefault(false)
                // A move counts as done only when the id is found in the destination and not in
                // the source.
                inDest && !inSource
            }
            else -> false
        }
    }

    /**
     * Checks every folder except the given one and returns at the first match; a failed lookup
     * counts as not found.
     */
    private suspend fun existsInAnyFolder(id: String, except: TestableFolder): Boolean {
        for (folder in TestableFolder.entries) {
            if (folder == except) continue
            if (runCatching { remote.testableExists(id, folder) }.getOrDefault(false)) return true
        }
        return false
    }

    private suspend fun preserveMedia(entry: OutboxEntry) {
        for (filename in entry.mediaFilenames) {
            val data = store.mediaData(entry.id, filename) ?: continue
            // Preservation errors are swallowed, so they cannot turn an executed entry into a
            // failure.
            runCatching { mediaStore.preserve(entry.operation.testableId, filename, data) }
        }
    }

    /**
     * Prefers a GitHubClientError message, then any exception message, then a fixed fallback.
     */
    private fun describe(error: Throwable): String =
        (error as? GitHubClientError)?.message ?: error.message ?: "unknown error"
}
