/*
 * Shows the goal editor for the habit whose id comes from the back-stack entry, and pops the back
 * stack when done.
 */
package com.jalletia.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jalletia.android.ui.screens.EditGoalScreen

internal class EditGoalContent(
    private val entry: NavBackStackEntry,
    private val nav: NavHostController,
) {
    @Composable
    fun Content() {
        // Null arguments or a missing id give an empty string rather than null.
        val id = entry.arguments?.getString("id") ?: ""
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        EditGoalScreen(habitId = id, onBack = onBack)
    }
}
