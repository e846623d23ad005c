package com.jalletia.android.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Captures the habit detail screen's arguments and forwards them, together
 * with the composer and its flags, to `invokeHabitDetailLambda`.
 */
class HabitDetailScreenRestart(
    val habitId: String,
    val onBack: () -> Unit,
    val onEditGoal: () -> Unit,
    val onChangeVerification: () -> Unit,
    val onRecordings: () -> Unit,
    val habitsViewModel: HabitsViewModel,
    val recordingsViewModel: RecordingsViewModel,
    val changedFlags: Int,
    val defaultFlags: Int,
) : (Composer, Int) -> Any? {

    override fun invoke(composer: Composer, changed: Int): Any? {
        // Captured values go first, then the composer and the per-call `changed`, which is
        // separate from the captured `changedFlags`. The order must match
        // `invokeHabitDetailLambda`.
        return invokeHabitDetailLambda(
            habitId,
            onBack,
            onEditGoal,
            onChangeVerification,
            onRecordings,
            habitsViewModel,
            recordingsViewModel,
            changedFlags,
            defaultFlags,
            composer,
            changed,
        )
    }
}

/** Re-runs [HabitDetailScreen] with the captured arguments under [composer]. */
private fun invokeHabitDetailLambda(
    habitId: String,
    onBack: () -> Unit,
    onEditGoal: () -> Unit,
    onChangeVerification: () -> Unit,
    onRecordings: () -> Unit,
    vm: HabitsViewModel,
    recordings: RecordingsViewModel,
    changedFlags: Int,
    defaultFlags: Int,
    composer: Composer,
    changed: Int,
): Any? {
    val screen: @Composable () -> Unit = {
        HabitDetailScreen(habitId, onBack, onEditGoal, onChangeVerification, onRecordings, vm, recordings)
    }
    // A composable lambda is compiled to a function of (Composer, Int).
    @Suppress("UNCHECKED_CAST")
    return (screen as (Composer, Int) -> Any?)(composer, changed)
}
