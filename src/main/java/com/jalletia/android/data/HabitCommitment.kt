/*
 * Models one user's monthly habit commitment and derives its refund, burned amount and hit rate
 * from the stored day counts.
 */
package com.jalletia.android.data

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class HabitCommitment(
    val id: String,
    val userId: String,
    val habitName: String,
    val carrotsAmountCents: Int,
    val month: Int,
    val year: Int,
    val status: HabitCommitmentStatus,
    val daysHit: Int = 0,
    val daysMissed: Int = 0,
    val totalDays: Int = 30,
    @Serializable(with = InstantIso8601Serializer::class)
    val createdAt: Instant
) {
    /**
     * Integer division rounds down: 17 hits of 30 on 1000 cents gives 17000 / 30 = 566; a
     * totalDays of zero yields 0.
     */
    val refundAmountCents: Int
        get() = if (totalDays == 0) 0 else (daysHit * carrotsAmountCents) / totalDays

    /**
     * Refund plus burned always sums to carrotsAmountCents (434 above).
     */
    val burnedAmountCents: Int
        get() = carrotsAmountCents - refundAmountCents

    val hitRate: Double
        get() = if (totalDays == 0) 0.0 else daysHit.toDouble() / totalDays.toDouble()
}
