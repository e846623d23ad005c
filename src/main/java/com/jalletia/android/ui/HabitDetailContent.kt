/*
 * Shows a habit's detail screen with its navigation callbacks: back pops the stack, while goal,
 * verification and recordings each push a route.
 */
package com.jalletia.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.jalletia.android.ui.screens.HabitDetailScreen

internal class HabitDetailContent(
    private val id: String,
    private val nav: NavHostController,
) {
    @Composable
    fun Content() {
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        // The lambda is also keyed on id, so a new id rebuilds it; id "42" navigates to
        // habits/goal/42.
        val onGoal = remember(nav, id) { { nav.navigate("habits/goal/$id") } }
        val onVerification = remember(nav, id) { { nav.navigate("habits/verification/$id") } }
        // The recordings route does not change, so nav is the only key.
        val onRecordings = remember(nav) { { nav.navigate("recordings") } }
        HabitDetailScreen(
            habitId = id,
            onBack = onBack,
            onEditGoal = onGoal,
            onChangeVerification = onVerification,
            onRecordings = onRecordings,
        )
    }
}
