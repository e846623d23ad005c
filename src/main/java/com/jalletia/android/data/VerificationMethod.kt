/*
 * Serializable verification option: id, display name, icon and its VerificationType.
 */
package com.jalletia.android.data

import kotlinx.serialization.Serializable

@Serializable
data class VerificationMethod(
    val id: String,
    val name: String,
    val icon: String,
    val type: VerificationType,
)
