/*
 * Decodes result entries from JSON, where the `kind` field selects which subclass is built. Every
 * constructor field has a default, so missing keys decode to empty strings, nulls or empty lists.
 * Each subclass computes its id on every access from its kind label, one distinguishing value and
 * `at`.
 */
package com.pelmetra.android.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Result entry, discriminated by the `kind` field.
 *
 * `test_result` carries a tester's verdict; `agent_action` carries an agent's commit (commit_id, count, summary,
 * and changes) along with the issue it addressed.
 */
@Serializable
@JsonClassDiscriminator("kind")
sealed interface ResultEntry {
    val at: String

    val id: String

    @Serializable
    @SerialName("agent_action")
    data class AgentAction(
        override val at: String = "",
        @SerialName("commit_id")
        val commitId: String = "",
        @SerialName("commit_count")
        val commitCount: Int? = null,
        val model: String? = null,
        @SerialName("identified_issue")
        val identifiedIssue: String? = null,
        val summary: String = "",
        val changes: List<String>? = null,
        @SerialName("detailed_description")
        val detailedDescription: String? = null,
        @SerialName("image_urls")
        val imageUrls: List<String> = emptyList(),
    ) : ResultEntry {
        /**
         * With commitId "abc" and at "t1" this gives "agent_action-abc-t1". Two entries that both
         * lack these fields get the same id.
         */
        override val id: String get() = "agent_action-$commitId-$at"
    }

    @Serializable
    @SerialName("test_result")
    data class TestResult(
        override val at: String = "",
        val result: TestVerdict = TestVerdict.PASSED,
        val notes: String? = null,
        @SerialName("image_urls")
        val imageUrls: List<String> = emptyList(),
    ) : ResultEntry {
        /**
         * Built from the verdict's `wire` value, so two results with the same verdict and the same
         * `at` share an id.
         */
        override val id: String get() = "test_result-${result.wire}-$at"
    }
}
