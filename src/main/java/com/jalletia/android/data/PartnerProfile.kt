/*
 * Serializable pair of a partner's id and username.
 */
package com.jalletia.android.data

import kotlinx.serialization.Serializable

@Serializable
data class PartnerProfile(
    val id: String,
    val username: String
)
