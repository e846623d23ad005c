/*
 * Holds one user's carrot wallet as a serializable record, with the balance kept in whole cents
 * and both timestamps written as ISO-8601 strings.
 */
package com.jalletia.android.data

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class CarrotWallet(
    val id: String,
    val userId: String,
    val balanceCents: Int,
    @Serializable(with = InstantIso8601Serializer::class)
    val createdAt: Instant,
    @Serializable(with = InstantIso8601Serializer::class)
    val updatedAt: Instant,
    val syncVersion: Int = 0
) {
    /**
     * Computed from the cents on each read, so 1250 cents gives 12.5. It has no backing field and
     * so is not serialized.
     */
    val balanceDollars: Double
        get() = balanceCents / 100.0
}
