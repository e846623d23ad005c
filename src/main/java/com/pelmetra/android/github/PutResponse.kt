/*
 * Serializable wrapper whose content stays null when the input omits it.
 */
package com.pelmetra.android.github

import kotlinx.serialization.Serializable

@Serializable
data class PutResponse(
    val content: PutContent? = null,
)
