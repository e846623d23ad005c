/*
 * Serializable sha and path pair; missing keys decode to empty strings.
 */
package com.pelmetra.android.github

import kotlinx.serialization.Serializable

@Serializable
data class PutContent(
    val sha: String = "",
    val path: String = "",
)
