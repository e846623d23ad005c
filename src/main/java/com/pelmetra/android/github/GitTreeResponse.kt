/*
 * Serializable tree listing with sha, nodes and truncation flag, each defaulted.
 */
package com.pelmetra.android.github

import kotlinx.serialization.Serializable

@Serializable
data class GitTreeResponse(
    val sha: String = "",
    val tree: List<GitTreeNode> = emptyList(),
    val truncated: Boolean = false,
)
