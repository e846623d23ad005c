package com.pelmetra.android.github

import kotlinx.serialization.Serializable

/** GitHub "contents" API read response. */
@Serializable
data class ContentsResponse(val content: String? = null, val sha: String = "", val encoding: String? = null)
