package com.jalletia.android.activity

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * On-device recent-history record for the activity sensors. Flat files in app-private storage.
 *
 * Three streams:
 *  - step samples ([recordSample]): append-only, size-bounded;
 *  - watching edges ([recordWatching]): one per real on/off change;
 *  - screen edges ([recordScreen]): one per real on/off change.
 *
 * All writes and loads are guarded by one process-wide [LOCK]: the pruning rewrite of the edge
 * JSON and samples CSV is a read-modify-write sequence, and it must not interleave with a
 * concurrent write from another instance.
 */
class ActivityStore(context: Context) {

    data class Sample(val at: Long, val bootBase: Long, val cumulative: Long)
    data class Edge(val at: Long, val on: Boolean)

    private val samplesFile = File(context.filesDir, "activity_step_samples.csv")
    private val watchingFile = File(context.filesDir, "activity_watching.json")
    private val screenFile = File(context.filesDir, "activity_screen.json")

    fun recordSample(at: Long, bootBase: Long, cumulative: Long) {
        synchronized(LOCK) {
            runCatching { samplesFile.appendText("$at,$bootBase,$cumulative\n") }
            if (samplesFile.length() > MAX_SAMPLE_BYTES) persistSamples(prune(loadSamples()) { it.at })
        }
    }

    /**
     * Appends follow call order, not time, so loaded samples are sorted here.
     */
    fun samples(): List<Sample> = synchronized(LOCK) { loadSamples().sortedBy { it.at } }

    fun recordWatching(on: Boolean, at: Long = nowSeconds()) {
        synchronized(LOCK) {
            val edges = loadEdges(watchingFile).toMutableList()
            // Only a change from the latest known state is recorded as a new edge.
            if (edges.maxByOrNull { it.at }?.on != on) {
                edges.add(Edge(at = at, on = on))
                persistEdges(watchingFile, prune(edges) { it.at })
            }
        }
    }

    fun watchingEdges(): List<Edge> = synchronized(LOCK) { loadEdges(watchingFile).sortedBy { it.at } }

    /**
     * Close a trailing `on` watching edge. The closing edge lands one second after the later of
     * the open edge and the last stored step sample, but never after `noticedAt`.
     * Returns whether an edge was written. Read, close and persist happen under one [LOCK].
     */
    fun closeOpenWatchingSpan(noticedAt: Long = nowSeconds()): Boolean = synchronized(LOCK) {
        val edges = loadEdges(watchingFile).toMutableList()
        // An empty or unreadable edge file writes nothing and returns false.
        val tail = edges.maxByOrNull { it.at } ?: return false
        if (!tail.on) return false
        // With no stored samples, the open edge's own time is the base, so the edge closes at
        // tail.at + 1 unless noticedAt is earlier.
        val lastSample = loadSamples().maxOfOrNull { it.at } ?: tail.at
        // The closing edge lands one second after the later of the open edge and the last sample,
        // capped at noticedAt. With tail.at = 100 and last sample 250, noticedAt = 400 gives 251
        // and noticedAt = 200 gives 200.
        val alive = minOf(maxOf(tail.at, lastSample) + 1, noticedAt)
        edges.add(Edge(at = alive, on = false))
        persistEdges(watchingFile, prune(edges) { it.at })
    }

    fun recordScreen(on: Boolean, at: Long = nowSeconds()) {
        synchronized(LOCK) {
            val edges = loadEdges(screenFile).toMutableList()
            // Only a change from the latest known state is recorded as a new edge.
            if (edges.maxByOrNull { it.at }?.on != on) {
                edges.add(Edge(at = at, on = on))
                persistEdges(screenFile, prune(edges) { it.at })
            }
        }
    }

    fun screenEdges(): List<Edge> = synchronized(LOCK) { loadEdges(screenFile).sortedBy { it.at } }

    // --- persistence internals ---------------------------------------------------------------

    private fun loadSamples(): List<Sample> = runCatching {
        // Lines without exactly three numeric fields are skipped, and a missing file yields an
        // empty list.
        samplesFile.readLines().mapNotNull { line ->
            val parts = line.split(',')
            if (parts.size != 3) null
            else Sample(parts[0].toLongOrNull() ?: return@mapNotNull null,
                        parts[1].toLongOrNull() ?: return@mapNotNull null,
                        parts[2].toLongOrNull() ?: return@mapNotNull null)
        }
    }.getOrElse { emptyList() }

    private fun persistSamples(samples: List<Sample>) {
        runCatching {
            samplesFile.writeText(samples.joinToString("") { "${it.at},${it.bootBase},${it.cumulative}\n" })
        }
    }

    private fun loadEdges(file: File): List<Edge> = runCatching {
        // A missing file or any malformed entry makes the whole stream load as empty, and the next
        // persist overwrites it.
        val arr = JSONArray(file.readText())
        List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            Edge(at = o.getLong("at"), on = o.getBoolean("on"))
        }
    }.getOrElse { emptyList() }

    /** Whether the write went through. */
    private fun persistEdges(file: File, edges: List<Edge>): Boolean {
        val arr = JSONArray()
        edges.forEach { e -> arr.put(JSONObject().put("at", e.at).put("on", e.on)) }
        return runCatching { file.writeText(arr.toString()) }.isSuccess
    }

    /** Rolling history: drop entries older than [RETAINED_DAYS] days, but keep the latest entry
        before the cutoff, so the state at the retention boundary is preserved. When no entry is
        inside the window, nothing is dropped. */
    private fun <T> prune(items: List<T>, at: (T) -> Long): List<T> {
        // 35 days is 3,024,000 seconds, in the same seconds unit as nowSeconds().
        val cutoff = nowSeconds() - RETAINED_DAYS * 24L * 60 * 60
        val sorted = items.sortedBy(at)
        // indexOfFirst returns -1 when every entry is older than the cutoff, so the whole list is
        // kept rather than emptied.
        val firstInWindow = sorted.indexOfFirst { at(it) >= cutoff }
        return when {
            firstInWindow <= 0 -> sorted              // first entry already in window, or none is
            else -> sorted.drop(firstInWindow - 1)    // keep the latest pre-window entry too
        }
    }

    companion object {
        const val RETAINED_DAYS = 35
        /** Past this size the samples file is pruned to the retention window. */
        const val MAX_SAMPLE_BYTES = 1L shl 20
        private val LOCK = Any()
        fun nowSeconds(): Long = System.currentTimeMillis() / 1000
    }
}
