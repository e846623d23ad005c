/*
 * Exposes the repository's habit list to the UI as a StateFlow, loading local data as soon as the
 * model is created. It then watches the session status, and each Authenticated emission reloads
 * local data, then runs a server refresh and sync. Add, update and delete each launch in
 * viewModelScope, and their errors are discarded.
 */
package com.jalletia.android.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalletia.android.data.AuthRepository
import com.jalletia.android.data.HabitRepository
import com.jalletia.android.data.HabitTemplate
import com.jalletia.android.data.UserHabit
import dagger.hilt.android.lifecycle.HiltViewModel
import io.github.jan.supabase.gotrue.SessionStatus
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class HabitsViewModel @Inject constructor(
    private val repo: HabitRepository,
    private val auth: AuthRepository,
) : ViewModel() {
    val habits: StateFlow<List<UserHabit>> = repo.habits
    init {
        repo.loadLocal()
        // This collect runs until viewModelScope is cancelled, so the whole refresh sequence
        // repeats on every Authenticated emission.
        viewModelScope.launch {
            auth.sessionStatus.collect { status ->
                if (status is SessionStatus.Authenticated) {
                    // Show local data immediately
                    repo.loadLocal()
                    // Background refresh: server-fetch today's status then pull fresh data
                    runCatching {
                        // If any step throws, the remaining steps are skipped and the error is
                        // dropped, leaving the locally loaded data in place.
                        repo.refreshDailyStatus()
                        repo.syncFromSupabase()
                        repo.refreshDailyStatus() // apply again after sync
                    }
                }
            }
        }
    }

    /**
     * Fire-and-forget: callers get no result or error back from these mutations.
     */
    fun addHabit(template: HabitTemplate) {
        viewModelScope.launch {
            runCatching { repo.addHabit(template) }
        }
    }

    fun updateHabit(habit: UserHabit) {
        viewModelScope.launch {
            runCatching { repo.upsert(habit) }
        }
    }

    fun deleteHabit(habit: UserHabit) {
        viewModelScope.launch {
            runCatching { repo.deleteHabit(habit) }
        }
    }
}
