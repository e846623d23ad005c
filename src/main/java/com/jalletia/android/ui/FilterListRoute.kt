/*
 * Places the filter list content inside SafeAreaPage, passing the back stack entry and controller
 * on unchanged.
 */
package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun AnimatedContentScope.FilterListRoute(nav: NavHostController, entry: NavBackStackEntry) {
    SafeAreaPage { FilterListRouteContent(entry, nav) }
}
