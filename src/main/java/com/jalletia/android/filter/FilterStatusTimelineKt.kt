@file:JvmName("FilterStatusTimelineKt")

package com.jalletia.android.filter

/**
 * Unknown platforms get their first letter uppercased, and an empty platform becomes "Device".
 */
fun platformLabel(platform: String) = when (platform) {
    "android" -> "Android"
    "ios" -> "iPhone"
    "macos" -> "Mac"
    else -> platform.replaceFirstChar { it.uppercase() }.ifEmpty { "Device" }
}
