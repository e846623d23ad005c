/*
 * Lists the kinds of carrot transaction, each stored and read as the lowercase string named in its
 * SerialName.
 */
package com.jalletia.android.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CarrotTransactionType {
    /**
     * The serialized form is "deposit", not the constant name DEPOSIT.
     */
    @SerialName("deposit") DEPOSIT,
    @SerialName("withdrawal") WITHDRAWAL,
    @SerialName("commitment") COMMITMENT,
    @SerialName("refund") REFUND,
    @SerialName("burn") BURN
}
