/*
 * Renders the filter hub destination inside SafeAreaPage and turns each screen action into a
 * navigation call: back pops the stack, and the other five push fixed filter routes.
 */
package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalletia.android.ui.screens.FilterScreen

@Composable
fun AnimatedContentScope.FilterRoute(
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    SafeAreaPage {
        val onBack: () -> Unit = { nav.popBackStack() }
        // Each navigate pushes a new entry, so going back from the target returns here.
        val onEnforced: () -> Unit = { nav.navigate("filter/enforced") }
        val onHistory: () -> Unit = { nav.navigate("filter/history") }
        val onRecord: () -> Unit = { nav.navigate("filter/record") }
        val onAllowed: () -> Unit = { nav.navigate("filter/list/allowed") }
        val onBlocked: () -> Unit = { nav.navigate("filter/list/blocked") }
        // Arguments are positional and all share one type, so swapping two would still compile but
        // wire a button to the wrong route.
        FilterScreen(
            onBack,
            onEnforced,
            onHistory,
            onRecord,
            onAllowed,
            onBlocked,
        )
    }
}
