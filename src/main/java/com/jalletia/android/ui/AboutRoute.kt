/*
 * Shows the about destination inside SafeAreaPage by building a new AboutRouteContent around the
 * navigation controller on each composition and drawing it.
 */
package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun AnimatedContentScope.AboutRoute(nav: NavHostController) {
    SafeAreaPage {
        AboutRouteContent(
            nav = nav
        ).Content()
    }
}
