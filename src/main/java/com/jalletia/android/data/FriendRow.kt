/*
 * Serializable friendship row that links two users by id and username, with helpers that pick
 * whichever side is not the given user.
 */
package com.jalletia.android.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FriendRow(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("friend_id") val friendId: String,
    @SerialName("user_username") val userUsername: String = "",
    @SerialName("friend_username") val friendUsername: String = "",
) {
    /**
     * If myId matches neither side, this returns userId.
     */
    fun otherId(myId: String): String = if (userId == myId) friendId else userId
    fun otherEmail(myId: String): String = if (userId == myId) friendUsername else userUsername
}
