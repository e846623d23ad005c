package com.pelmetra.android.github

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import com.pelmetra.android.PelmetraEnv
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Persisted request tally + GitHub rate-limit snapshot.
 * Tracks the tree / read / write split of billed requests, the last known
 * rate-limit values, and blob cache hit/miss accounting.
 */
object GitHubRequestMetrics {
    private const val K_TOTAL = "ghReqTotal"
    private const val K_BILLED = "ghReqBilled"
    private const val K_SINCE = "ghReqSince"
    private const val K_REMAINING = "ghRateRemaining"
    private const val K_LIMIT = "ghRateLimit"
    private const val K_RESET = "ghRateReset"
    private const val K_TREE = "ghTreeBilled"
    private const val K_READ = "ghReadBilled"
    private const val K_WRITE = "ghWriteBilled"
    private const val K_BLOB_HIT = "ghBlobHit"
    private const val K_BLOB_MISS = "ghBlobMiss"
    private const val K_DAY = "ghReqDay"
    private const val K_DAY_REQUESTS = "ghReqToday"
    private const val K_BYTES_DAY = "ghBytesInDay"
    private const val K_BYTES_IN = "ghBytesInToday"

    private val lock = Any()

    private val prefs get() = PelmetraEnv.prefs

    data class Counters(
        val total: Long,
        val billed: Long,
        val sinceEpochSec: Long,
        val rateRemaining: Int, // -1 = unknown
        val rateLimit: Int, // -1 = unknown
        val rateResetEpochSec: Long, // 0 = unknown
        val treeBilled: Long,
        val readBilled: Long,
        val writeBilled: Long,
        val blobHit: Long,
        val blobMiss: Long,
    ) {
        /** Requests sent since install (or the last [reset]). */
        val totalRequests: Long get() = total

        /** The kit starts no workflow runs itself (it only reads and writes contents), so none are counted. */
        val totalWorkflows: Long get() = 0L

        /** Today's (local day) tallies, read from storage at each call. */
        fun today(): Today {
            val day = LocalDate.now().toEpochDay()
            return Today(
                requests = if (prefs.getLong(K_DAY, -1L) == day) prefs.getLong(K_DAY_REQUESTS, 0L) else 0L,
                bytesIn = if (prefs.getLong(K_BYTES_DAY, -1L) == day) prefs.getLong(K_BYTES_IN, 0L) else 0L,
                workflowsStarted = 0L,
            )
        }

        /** Stores the bytes this app has received since local midnight, from the system's network statistics. */
        @Suppress("DEPRECATION")
        fun refreshTodayBytesIn(context: Context) {
            val today = LocalDate.now()
            val start = today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            val stats = context.getSystemService(NetworkStatsManager::class.java) ?: return
            var bytes = 0L
            for (type in listOf(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE)) {
                // A network type the system can't report for this app adds nothing.
                runCatching {
                    stats.queryDetailsForUid(type, null, start, System.currentTimeMillis(), context.applicationInfo.uid).use {
                        val bucket = NetworkStats.Bucket()
                        while (it.getNextBucket(bucket)) bytes += bucket.rxBytes
                    }
                }
            }
            synchronized(lock) { prefs.edit().putLong(K_BYTES_DAY, today.toEpochDay()).putLong(K_BYTES_IN, bytes).apply() }
        }
    }

    /** One day's requests, bytes received and workflow runs started. */
    data class Today(val requests: Long, val bytesIn: Long, val workflowsStarted: Long)

    enum class Category { TREE, READ, WRITE }

    /** Record a completed request. [notModified] = 304 (not billed); [category] labels its cost bucket. */
    fun record(
        notModified: Boolean,
        category: Category,
        nowEpochSec: Long,
    ) {
        // The lock makes each read-then-increment atomic within this process, so concurrent
        // callers never lose a count; apply() updates the in-memory values at once, so the next
        // locked read sees them.
        synchronized(lock) {
            val e = prefs.edit()
            // The start time is written only when unset (0), i.e. on the first request since
            // install or reset.
            if (prefs.getLong(K_SINCE, 0L) == 0L) e.putLong(K_SINCE, nowEpochSec)
            e.putLong(K_TOTAL, prefs.getLong(K_TOTAL, 0L) + 1)
            // Today's count starts over with the first request of a new local day.
            val day = Instant.ofEpochSecond(nowEpochSec).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay()
            val today = if (prefs.getLong(K_DAY, -1L) == day) prefs.getLong(K_DAY_REQUESTS, 0L) else 0L
            e.putLong(K_DAY, day).putLong(K_DAY_REQUESTS, today + 1)
            // A 304 still counts toward total but not billed or any bucket, so billed always
            // equals tree + read + write.
            if (!notModified) {
                e.putLong(K_BILLED, prefs.getLong(K_BILLED, 0L) + 1)
                val key =
                    when (category) {
                        Category.TREE -> K_TREE
                        Category.READ -> K_READ
                        Category.WRITE -> K_WRITE
                    }
                e.putLong(key, prefs.getLong(key, 0L) + 1)
            }
            e.apply()
        }
    }

    /** Record a blob cache lookup outcome: hit vs miss. */
    fun recordBlobCache(hit: Boolean) {
        synchronized(lock) {
            val key = if (hit) K_BLOB_HIT else K_BLOB_MISS
            prefs.edit().putLong(key, prefs.getLong(key, 0L) + 1).apply()
        }
    }

    /** Record the latest rate-limit snapshot; null values leave the stored value unchanged. */
    fun recordRateLimit(
        remaining: Int?,
        limit: Int?,
        resetEpochSec: Long?,
    ) {
        synchronized(lock) {
            val e = prefs.edit()
            // Each field updates independently: a response with only a remaining count keeps the
            // stored limit and reset.
            if (remaining != null) e.putInt(K_REMAINING, remaining)
            if (limit != null) e.putInt(K_LIMIT, limit)
            if (resetEpochSec != null) e.putLong(K_RESET, resetEpochSec)
            e.apply()
        }
    }

    /**
     * Only counters are cleared; the rate-limit snapshot survives, so snapshot() keeps its last
     * known values.
     */
    fun reset() {
        synchronized(lock) {
            prefs
                .edit()
                .remove(K_TOTAL)
                .remove(K_BILLED)
                .remove(K_SINCE)
                .remove(K_TREE)
                .remove(K_READ)
                .remove(K_WRITE)
                .remove(K_BLOB_HIT)
                .remove(K_BLOB_MISS)
                .remove(K_DAY_REQUESTS)
                .apply()
        }
    }

    fun snapshot(): Counters =
        synchronized(lock) {
            // Reading under the same lock keeps the fields consistent with each other;
            // never-recorded rate fields come back as -1 or 0.
            Counters(
                total = prefs.getLong(K_TOTAL, 0L),
                billed = prefs.getLong(K_BILLED, 0L),
                sinceEpochSec = prefs.getLong(K_SINCE, 0L),
                rateRemaining = prefs.getInt(K_REMAINING, -1),
                rateLimit = prefs.getInt(K_LIMIT, -1),
                rateResetEpochSec = prefs.getLong(K_RESET, 0L),
                treeBilled = prefs.getLong(K_TREE, 0L),
                readBilled = prefs.getLong(K_READ, 0L),
                writeBilled = prefs.getLong(K_WRITE, 0L),
                blobHit = prefs.getLong(K_BLOB_HIT, 0L),
                blobMiss = prefs.getLong(K_BLOB_MISS, 0L),
            )
        }
}
