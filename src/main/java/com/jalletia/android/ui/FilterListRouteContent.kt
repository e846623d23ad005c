/*
 * Picks which filter list FilterListScreen shows from the route's side argument, and pops the back
 * stack when the user goes back.
 */
package com.jalletia.android.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalletia.android.ui.screens.FilterListScreen

@Composable
fun FilterListRouteContent(
    entry: NavBackStackEntry,
    nav: NavHostController,
) {
    // Only the exact string "allowed" gives true; any other value, a missing argument or null
    // arguments give false.
    val allowed = entry.arguments?.getString("side") == "allowed"
    FilterListScreen(allowed = allowed, onBack = { nav.popBackStack() })
}
