/*
 * Backs an account screen: sign-in, sign-up, sign-out and account deletion all run through authOp,
 * which sets busy and clears the error, then turns a failure into an error message. On success it
 * moves guest habits to the signed-in user, reloads local data and starts a background sync. The
 * shown email follows the auth session stream collected in init.
 */
package com.jalletia.android.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalletia.android.activity.DeviceDaysStore
import com.jalletia.android.data.AuthRepository
import com.jalletia.android.data.HabitRepository
import com.jalletia.android.data.LocalHabitStore
import com.jalletia.android.data.UserProfileCache

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class AccountViewModel @Inject constructor(
    private val auth: AuthRepository,
    private val repo: HabitRepository,
    private val local: LocalHabitStore,
    private val profile: UserProfileCache,
    private val deviceDays: DeviceDaysStore,
) : ViewModel() {

    data class UiState(
        val email: String? = null,
        val busy: Boolean = false,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(UiState(email = auth.currentEmail()))
    val state: StateFlow<UiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            auth.sessionStatus.collect {
                // Reads the email from auth again on each session event; the event's own value is
                // ignored.
                _state.value = _state.value.copy(email = auth.currentEmail())
            }
        }
    }

    fun signIn(email: String, password: String) = authOp { auth.signIn(email, password) }
    fun signUp(email: String, password: String) = authOp { auth.signUp(email, password) }
    fun signOut() = authOp {
        auth.signOut()
        profile.clear()
        deviceDays.clear()
    }
    /**
     * Deletes the account, then clears the account's habits on this device and the cached
     * profile and device days the same way [signOut] does.
     */
    fun deleteAccount() = authOp {
        // Read before deleteAccount so that local.clear still gets the id of the account being
        // removed.
        val uid = auth.currentUserId()
        auth.deleteAccount()
        local.clear(uid)
        profile.clear()
        deviceDays.clear()
    }
    fun clearError() { _state.value = _state.value.copy(error = null) }

    /** The cached display name. */
    fun cachedName(): String = profile.getName()
    fun setName(value: String) { profile.setName(value) }

    private fun authOp(block: suspend () -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true, error = null)
            runCatching { block() }
                .onSuccess { onAuthChanged() }
                .onFailure { _state.value = _state.value.copy(busy = false, error = it.message ?: "Failed") }
        }
    }

    private fun onAuthChanged() {
        val uid = auth.currentUserId()
        // An empty id skips the guest migration, but local data is still reloaded, as after
        // signOut.
        if (uid.isNotEmpty()) local.migrateGuestTo(uid)
        repo.loadLocal()
        // Replacing the whole state resets busy to false and drops any earlier error.
        _state.value = UiState(email = auth.currentEmail())
        viewModelScope.launch {
            // A sync failure only sets an error prefixed with "Sync"; busy is already false, so
            // the screen stays usable.
            runCatching { repo.syncFromSupabase() }
                .onFailure { _state.value = _state.value.copy(error = "Sync: ${it.message}") }
        }
    }
}
