/*
 * Wraps FilterHistoryRouteContent in SafeAreaPage. No back stack entry is taken, so no route
 * arguments reach the history screen.
 */
package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Shows FilterHistoryScreen inside SafeAreaPage.
 */
@Composable
fun AnimatedContentScope.FilterHistoryRoute(nav: NavHostController) {
    SafeAreaPage { FilterHistoryRouteContent(nav) }
}
