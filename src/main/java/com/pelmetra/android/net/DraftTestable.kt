package com.pelmetra.android.net

import kotlinx.serialization.Serializable

/** One testable drafted by [OpenRouterClient.generatePelmetra]. */
@Serializable
data class DraftTestable(
    val description: String,
    val test_instructions: List<String>,
)
