/*
 * Models a test item with its result history and derives a testing state and a progress score from
 * it. Every update returns a new copy instead of mutating, and prependResult sets updatedAt to the
 * time of the added entry. mergedPreferringProgress reconciles a local copy with a remote one: it
 * picks a base by progressScore and then by updatedAt, and it merges the two result lists by id.
 */
package com.pelmetra.android.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable(with = TestableSerializer::class)
data class Testable(
    val id: String,
    val commitId: String? = null,
    val description: String = "",
    val testInstructions: List<String> = emptyList(),
    val results: List<ResultEntry> = emptyList(),
    val imageUrls: List<String> = emptyList(),
    val createdAt: String = Iso8601.now(),
    val updatedAt: String = createdAt,
    val agentId: String? = null,
    val claimedAt: String? = null,
    val email: String? = null,
    val target: TestableTarget? = null,
    val sessionId: String? = null,
    val candidateSessionId: String? = null,
    val preferOpenSource: Boolean? = null,
    val workingOn: String? = null,
    val transcriptionModel: String? = null,
    val platform: String? = null,
    val mediaURLs: List<String> = emptyList()
) {
    /** First 7 chars of the commit id when present, otherwise the id. */
    val shortCommitId: String
        get() = commitId?.takeIf { it.isNotEmpty() }?.take(7) ?: id

    val testingState: TestingState
        get() {
            if (results.isEmpty()) return TestingState.AWAITING_TESTER
            // The newest TestResult is chosen by its at value, so a history made only of agent
            // actions still counts as awaiting a tester.
            val latest = results.mapNotNull { it as? ResultEntry.TestResult }
                .maxByOrNull { it.at } ?: return TestingState.AWAITING_TESTER
            if (latest.result == TestVerdict.PASSED) return TestingState.COMPLETED
            // A verdict other than passed becomes READY_TO_RETEST only when some agent action is
            // strictly later than that result.
            val hasNewerAgentAction = results
                .mapNotNull { it as? ResultEntry.AgentAction }
                .any { isoGreater(it.at, latest.at) }
            return if (hasNewerAgentAction) TestingState.READY_TO_RETEST else TestingState.NEEDS_FIX
        }

    fun attachMediaURLs(urls: List<String>): Testable = copy(mediaURLs = urls)
    fun prependResult(entry: ResultEntry): Testable =
        copy(results = listOf(entry) + results, updatedAt = entry.at)
    fun withEmail(value: String?): Testable = copy(email = value)
    /**
     * Disabling stores null rather than false, and both enabling and disabling refresh updatedAt.
     */
    fun withPreferOpenSource(enabled: Boolean): Testable =
        copy(updatedAt = Iso8601.now(), preferOpenSource = if (enabled) true else null)

    /** Progress score (higher = further along): results count, plus one when an agentId is set. */
    val progressScore: Int
        get() = results.size * 1000 + if (agentId.isNullOrEmpty()) 0 else 1

    /**
     * Merge with a remote copy, preferring whichever side is further along
     * (by progressScore or updatedAt). Union-merges results by id so neither
     * side's results are lost.
     */
    fun mergedPreferringProgress(remote: Testable): Testable {
        // Result count dominates the score. For example, 3 local results against 2 remote gives
        // 3000 against 2000, so the local copy wins, while equal scores with equal updatedAt fall
        // back to remote.
        val base = when {
            progressScore > remote.progressScore -> this
            remote.progressScore > progressScore -> remote
            isoGreater(updatedAt, remote.updatedAt) -> this
            isoGreater(remote.updatedAt, updatedAt) -> remote
            else -> remote
        }
        val union = unionResults(results, remote.results)
        val newestUpdated = if (isoGreater(updatedAt, remote.updatedAt)) updatedAt else remote.updatedAt
        // Platform-specific fields (imageUrls, transcriptionModel, workingOn, email,
        // createdAt) come from `base`; only result arrays are union-merged.
        return base.copy(results = union, updatedAt = newestUpdated)
    }

    private fun unionResults(a: List<ResultEntry>, b: List<ResultEntry>): List<ResultEntry> {
        val byId = LinkedHashMap<String, ResultEntry>()
        for (e in a) byId[e.id] = e
        // Entries from list a win on duplicate ids, and the merged list is sorted newest first by
        // at.
        for (e in b) if (byId[e.id] == null) byId[e.id] = e
        return byId.values.sortedByDescending { it.at }
    }
}
