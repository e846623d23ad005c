/*
 * Renders the sleep-goal destination inside SafeAreaPage, giving the screen the "id" argument from
 * the back-stack entry and a back action that pops the navigation stack.
 */
package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalletia.android.ui.screens.SleepGoalScreen

@Composable
fun AnimatedContentScope.SleepGoalRoute(
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    SafeAreaPage {
        // If the argument is absent, the id falls back to an empty string.
        val id = entry.arguments?.getString("id").orEmpty()
        val onBack: () -> Unit = { nav.popBackStack() }
        SleepGoalScreen(id, onBack)
    }
}
