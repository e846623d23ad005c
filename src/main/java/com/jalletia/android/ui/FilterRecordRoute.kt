/*
 * Wraps FilterRecordRouteContent in SafeAreaPage. No back stack entry is taken, so no route
 * arguments reach RecordSitesScreen.
 */
package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Hosts RecordSitesScreen inside SafeAreaPage.
 */
@Composable
fun AnimatedContentScope.FilterRecordRoute(nav: NavHostController) {
    SafeAreaPage { FilterRecordRouteContent(nav) }
}
