/*
 * Shows FilterHistoryScreen, whose back action pops the top entry off the navigation back stack.
 */
package com.jalletia.android.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.jalletia.android.ui.screens.FilterHistoryScreen

@Composable
fun FilterHistoryRouteContent(nav: NavHostController) {
    FilterHistoryScreen(onBack = { nav.popBackStack() })
}
