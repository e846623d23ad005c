/*
 * Holds one queued operation and its retry bookkeeping. The attempts count and lastAttemptAt
 * choose a backoff that gates retries, while the attempts count or the age since queuedAt marks
 * the entry as stuck.
 */
package com.pelmetra.android.model

import kotlinx.serialization.Serializable

@Serializable
data class OutboxEntry(
    val id: String,
    val operation: OutboxOperation,
    val mediaFilenames: List<String> = emptyList(),
    val queuedAt: String,
    val attempts: Int = 0,
    val lastAttemptAt: String? = null,
    val lastError: String? = null,
) {
    /** Identity is the queue id. */
    override fun equals(other: Any?): Boolean = other is OutboxEntry && other.id == id

    override fun hashCode(): Int = id.hashCode()

    /**
     * The delay grows with the attempts count. For example, three attempts wait 120s after the
     * last try, and five or more attempts wait 1800s.
     */
    private fun backoffSeconds(): Long = when (attempts) {
        0 -> 0L
        1 -> 5L
        2 -> 30L
        3 -> 120L
        4 -> 600L
        else -> 1800L
    }

    /** Whether backoff has elapsed since [lastAttemptAt]. */
    fun isReadyToRetry(nowEpochSec: Long): Boolean {
        // An entry whose lastAttemptAt is missing or cannot be parsed is ready at once.
        val last = Iso8601.parse(lastAttemptAt)?.toEpochSecond() ?: return true
        return nowEpochSec - last >= backoffSeconds()
    }

    /** Stuck = 5+ attempts OR older than 24h since queuedAt. */
    fun isStuck(nowEpochSec: Long): Boolean {
        if (attempts >= 5) return true
        // An entry whose queuedAt cannot be parsed never counts as stuck by age. The 86_400
        // seconds below are 24 hours.
        val queued = Iso8601.parse(queuedAt)?.toEpochSecond() ?: return false
        return nowEpochSec - queued >= 86_400L
    }
}
