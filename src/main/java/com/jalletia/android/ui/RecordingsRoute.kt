/*
 * Wraps RecordingsRouteContent in SafeAreaPage. No back stack entry is taken, so no route
 * arguments reach RecordingsScreen.
 */
package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Hosts RecordingsScreen inside SafeAreaPage.
 */
@Composable
fun AnimatedContentScope.RecordingsRoute(nav: NavHostController) {
    SafeAreaPage { RecordingsRouteContent(nav) }
}
