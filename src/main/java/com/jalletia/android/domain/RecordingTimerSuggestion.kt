/*
 * Pairs suggested minutes with the source habit's name, which is null on fallback.
 */
package com.jalletia.android.domain

data class RecordingTimerSuggestion(
    val minutes: Int,
    val habitName: String?
)
