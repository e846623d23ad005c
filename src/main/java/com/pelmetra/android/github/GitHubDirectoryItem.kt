/*
 * Holds one directory entry decoded by kotlinx.serialization, where any absent field becomes an
 * empty string.
 */
package com.pelmetra.android.github

import kotlinx.serialization.Serializable

@Serializable
data class GitHubDirectoryItem(
    val name: String = "",
    val path: String = "",
    val sha: String = "",
    val type: String = "",
)
