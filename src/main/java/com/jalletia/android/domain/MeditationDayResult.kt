/*
 * Holds one day's meditation verdict with detected seconds, required seconds and summary text.
 */
package com.jalletia.android.domain

data class MeditationDayResult(
    val isVerified: Boolean,
    val detectedSeconds: Double,
    val requiredSeconds: Double,
    val summary: String
)
