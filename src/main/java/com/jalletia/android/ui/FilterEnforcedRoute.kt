/*
 * Renders the enforced-filter destination inside SafeAreaPage and gives the screen a single back
 * callback.
 */
package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalletia.android.ui.screens.FilterEnforcedScreen

@Composable
fun AnimatedContentScope.FilterEnforcedRoute(
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    SafeAreaPage {
        // Popping returns to whichever destination sits below this one on the back stack.
        val onBack: () -> Unit = { nav.popBackStack() }
        FilterEnforcedScreen(onBack)
    }
}
