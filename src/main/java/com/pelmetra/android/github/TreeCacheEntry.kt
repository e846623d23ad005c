/*
 * Stores an etag string with a list of TreeEntry values, serializable via kotlinx.serialization.
 */
package com.pelmetra.android.github

import kotlinx.serialization.Serializable

@Serializable
data class TreeCacheEntry(
    val etag: String,
    val entries: List<TreeEntry>
)
