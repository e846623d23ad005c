/*
 * Formats a second count as short duration text, stepping from minutes to hours to days.
 */
package com.jalletia.android.domain

import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.roundToLong

fun compactDurationText(seconds: Double): String {
    val safeSeconds = max(0.0, seconds)
    val minutes = (safeSeconds / 60.0).roundToInt()
    // Negative input clamps to zero, and 20 seconds rounds to 0 minutes but still shows "<1m".
    if (minutes < 1) return if (safeSeconds > 0) "<1m" else "0m"
    if (minutes < 60) return "${minutes}m"

    val hours = safeSeconds / 3600.0
    if (hours < 24.0) {
        // 5400 s is 1.5 hours and gives "1.5h", while 36000 s gives "10h".
        return if (hours < 10.0) "${tenths(hours)}h" else "${hours.roundToLong()}h"
    }
    val days = safeSeconds / 86_400.0
    return if (days < 10.0) "${tenths(days)}d" else "${days.roundToLong()}d"
}

/**
 * Rounds to one decimal and drops a trailing ".0", so 2.04 gives "2".
 */
private fun tenths(value: Double): String {
    val roundedTenths = (value * 10.0).roundToLong()
    val whole = roundedTenths / 10L
    val remainder = roundedTenths % 10L
    return if (remainder == 0L) "$whole" else "$whole.$remainder"
}
