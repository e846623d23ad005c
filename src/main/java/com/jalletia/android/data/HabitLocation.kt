/*
 * Stores a named point with latitude, longitude and a radius.
 */
package com.jalletia.android.data

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing radius falls back to 100.0.
 */
@Serializable
data class HabitLocation(
    val latitude: Double,
    val longitude: Double,
    val locationName: String,
    val radius: Double = 100.0
)
