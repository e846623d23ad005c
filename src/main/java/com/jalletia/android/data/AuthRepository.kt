package com.jalletia.android.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.gotrue.SessionStatus
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.gotrue.providers.builtin.Email
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import kotlinx.coroutines.flow.StateFlow

/**
 * E-mail and password accounts on the backend; the current user's id and e-mail come from the
 * client's session.
 */
class AuthRepository(private val client: SupabaseClient) {
    val sessionStatus: StateFlow<SessionStatus> = client.auth.sessionStatus

    /** The signed-in user's id, "" when signed out. */
    fun currentUserId(): String = client.auth.currentUserOrNull()?.id ?: ""

    fun currentEmail(): String? = client.auth.currentUserOrNull()?.email

    suspend fun signIn(email: String, password: String) {
        client.auth.signInWith(Email) {
            this.email = email
            this.password = password
        }
    }

    /** Creates the account; a backend that confirms at once returns a session, which signs in. */
    suspend fun signUp(email: String, password: String) {
        client.auth.signUpWith(Email) {
            this.email = email
            this.password = password
        }
    }

    suspend fun signOut() = client.auth.signOut()

    /** The backend's delete_account RPC removes the caller's account and rows; the session goes with it. */
    suspend fun deleteAccount() {
        client.postgrest.rpc("delete_account")
        client.auth.clearSession()
    }
}
