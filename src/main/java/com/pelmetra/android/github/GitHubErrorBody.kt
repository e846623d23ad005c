/*
 * Decodes an error message from a JSON body, leaving it null when absent.
 */
package com.pelmetra.android.github

import kotlinx.serialization.Serializable

@Serializable
data class GitHubErrorBody(val message: String? = null)
