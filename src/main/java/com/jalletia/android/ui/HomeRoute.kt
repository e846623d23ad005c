/*
 * Wraps HomeRouteContent in SafeAreaPage. No back stack entry is taken, so the home screen gets
 * only the navigation controller.
 */
package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Wraps the route's screen content in [SafeAreaPage].
 */
@Composable
fun AnimatedContentScope.HomeRoute(nav: NavHostController) {
    SafeAreaPage { HomeRouteContent(nav) }
}
