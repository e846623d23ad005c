package com.jalletia.android.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Captures the habit detail screen's arguments and forwards them, together
 * with the composer and its flags, to `invokeHabitDetailLambda`.
 */
class HabitDetailScreenKtExternalSyntheticLambda4(
    val habitId: String,
    val firstCallback: () -> Unit,
    val secondCallback: () -> Unit,
    val thirdCallback: () -> Unit,
    val fourthCallback: () -> Unit,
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
            firstCallback,
            secondCallback,
            thirdCallback,
            fourthCallback,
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
