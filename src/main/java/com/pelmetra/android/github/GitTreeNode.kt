package com.pelmetra.android.github

import kotlinx.serialization.Serializable

/** A git tree entry: path, type and sha. */
@Serializable
data class GitTreeNode(
    val path: String = "",
    val type: String = "",
    val sha: String = "",
)
