package com.jalletia.android.data

import com.jalletia.android.filter.FilterAccountFeed
import com.jalletia.android.filter.FilterDeviceStatus
import com.jalletia.android.filter.FilterStatusEvent
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.rpc
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Friend lookups through the find_user_by_email RPC, CRUD on the friends
 * table, and read access to a partner's habits, filter state and
 * verification history.
 */
class FriendsService(
    private val supabase: SupabaseClient,
    private val auth: AuthRepository,
) {
    /** Looks up a profile by email; null when no profile matches. */
    suspend fun lookupUser(email: String): PartnerProfile? =
        supabase.postgrest.rpc(
            "find_user_by_email",
            buildJsonObject { put("lookup_email", email) },
        ).decodeList<PartnerProfile>().firstOrNull()

    /** Inserts a friends row linking the current user to [profile]. */
    suspend fun addFriend(profile: PartnerProfile, myEmail: String) {
        val me = auth.currentUserId()
        supabase.postgrest.from("friends").insert(
            listOf(
                buildJsonObject {
                    put("user_id", me)
                    put("friend_id", profile.id)
                    // The caller's email, not a username, is written into user_username, while the
                    // friend side takes the profile's username.
                    put("user_username", myEmail)
                    put("friend_username", profile.username)
                },
            ),
        )
    }

    /** Rows where the current user is either side of the friendship, newest first. */
    suspend fun fetchFriends(): List<FriendRow> {
        val me = auth.currentUserId()
        return supabase.postgrest.from("friends")
            .select {
                filter {
                    // One friendship is a single row that the current user may sit on either side
                    // of, so callers must check user_id against friend_id to find the partner.
                    or {
                        eq("user_id", me)
                        eq("friend_id", me)
                    }
                }
                order("created_at", Order.DESCENDING)
            }
            .decodeList<FriendRow>()
    }

    /** Deletes the friends row with the given id. */
    suspend fun removeFriend(rowId: String) {
        // When no row matches rowId, nothing is deleted.
        supabase.postgrest.from("friends").delete { filter { eq("id", rowId) } }
    }

    /** The partner's habits, ordered by template name. */
    suspend fun friendHabits(ownerId: String): List<FriendHabitRow> =
        supabase.postgrest.from("habits")
            .select(
                columns = Columns.raw(
                    "id,template_name,icon,color,is_completed_today,streak,config_value,created_at",
                ),
            ) {
                filter { eq("user_id", ownerId) }
                order("template_name", Order.ASCENDING)
            }
            .decodeList<FriendHabitRow>()

    /** The partner's filter devices from FilterAccountFeed; empty when the feed returns null. */
    suspend fun filterDevices(ownerId: String): List<FilterDeviceStatus> =
        FilterAccountFeed.devices(supabase, ownerId).orEmpty()

    /** The partner's filter status events from FilterAccountFeed; empty when the feed returns null. */
    suspend fun filterEvents(ownerId: String): List<FilterStatusEvent> =
        FilterAccountFeed.events(supabase, ownerId).orEmpty()

    /** The partner's newest 1000 verification records. */
    suspend fun friendVerificationRecords(ownerId: String): List<FriendVerificationRecordRow> =
        supabase.postgrest.from("verification_records")
            .select(columns = Columns.raw("id,habit_id,timestamp,is_verified")) {
                filter { eq("user_id", ownerId) }
                order("timestamp", Order.DESCENDING)
                // Only the 1000 newest records come back. Anything older is silently dropped, not
                // paged.
                limit(1000)
            }
            .decodeList<FriendVerificationRecordRow>()

    /**
     * Worked example for dearName. "9jane.doe@x" splits on non-letters into "", "jane", "doe", and
     * the first non-blank token gives "Jane". "123@x" leaves only blank tokens, so the result is
     * "friend".
     */
    companion object {
        /** First alphabetic token of the email's local part, capitalized; "friend" if none. */
        fun dearName(email: String): String =
            email.substringBefore('@').split(Regex("[^A-Za-z]+"))
                .firstOrNull { it.isNotBlank() }
                ?.replaceFirstChar { it.uppercase() }
                ?: "friend"
    }
}
