/*
 * Places the settings destination inside SafeAreaPage, constructing SettingsRouteContent with the
 * navigation controller passed in by the caller.
 */
package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun AnimatedContentScope.SettingsRoute(nav: NavHostController) {
    SafeAreaPage {
        SettingsRouteContent(
            nav = nav
        )
    }
}
