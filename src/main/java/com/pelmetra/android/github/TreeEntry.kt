/*
 * Serializable record of three plain strings: path, type and sha.
 */
package com.pelmetra.android.github

import kotlinx.serialization.Serializable

@Serializable
data class TreeEntry(val path: String, val type: String, val sha: String)
