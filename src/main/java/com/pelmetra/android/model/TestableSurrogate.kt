/*
 * Holds a testable as read from JSON: snake_case keys map to Kotlin properties, and every field
 * has a default so missing keys still decode. toTestable then turns it into a Testable with a
 * guaranteed identifier and modification time.
 */
package com.pelmetra.android.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.util.UUID

@Serializable
data class TestableSurrogate(
    val id: String = "",
    @SerialName("commit_id") val commitId: String? = null,
    val description: String = "",
    @SerialName("test_instructions") val testInstructions: List<String> = emptyList(),
    val results: List<ResultEntry> = emptyList(),
    @SerialName("image_urls") val imageUrls: List<String> = emptyList(),
    @SerialName("created_at") val createdAt: String = Iso8601.now(),
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("agent_id") val agentId: String? = null,
    @SerialName("claimed_at") val claimedAt: String? = null,
    val email: String? = null,
    val target: TestableTarget? = null,
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("candidate_session_id") val candidateSessionId: String? = null,
    @SerialName("prefer_open_source") val preferOpenSource: Boolean? = null,
    @SerialName("working_on") val workingOn: String? = null,
    @SerialName("transcription_model") val transcriptionModel: String? = null,
    val platform: String? = null,
) {
    fun toTestable(): Testable {
        // The id is chosen in order: id if not empty, else a non-empty commitId, else a random
        // UUID. For example, id "" with commitId "abc" gives "abc"; if both are empty, each call
        // gives a different id.
        val uuid = if (id.isEmpty()) {
            commitId?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
        } else id
        // A null updatedAt falls back to createdAt, so mtime is never null.
        val mtime = updatedAt ?: createdAt
        // The arguments are positional, so their order must match Testable's constructor, with
        // mtime in the slot after createdAt.
        return Testable(
            uuid, commitId, description, testInstructions, results, imageUrls,
            createdAt, mtime, agentId, claimedAt, email, target, sessionId,
            candidateSessionId, preferOpenSource, workingOn, transcriptionModel, platform,
        )
    }
}
