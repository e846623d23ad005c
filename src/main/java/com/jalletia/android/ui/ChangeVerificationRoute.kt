/*
 * Renders the change-verification destination: reads the "id" argument, wraps the screen in
 * SafeAreaPage and makes back pop the navigation stack.
 */
package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalletia.android.ui.screens.ChangeVerificationScreen

@Composable
fun AnimatedContentScope.ChangeVerificationRoute(
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    SafeAreaPage {
        // If the bundle or the "id" key is missing, the id is an empty string, never null.
        val id = entry.arguments?.getString("id").orEmpty()
        val onBack: () -> Unit = { nav.popBackStack() }
        ChangeVerificationScreen(id, onBack)
    }
}
