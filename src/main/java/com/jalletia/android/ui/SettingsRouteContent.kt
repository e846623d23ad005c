/*
 * Shows SettingsScreen, with its back action popping the top entry off the navigation back stack.
 */
package com.jalletia.android.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.jalletia.android.ui.screens.SettingsScreen

@Composable
fun SettingsRouteContent(nav: NavHostController) {
    SettingsScreen(onBack = { nav.popBackStack() })
}
