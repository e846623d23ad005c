/*
 * Shows the account destination inside SafeAreaPage; the AnimatedContentScope receiver means it
 * can only be called from an animated content scope.
 */
package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun AnimatedContentScope.AccountRoute(nav: NavHostController) {
    SafeAreaPage {
        AccountRouteContent(
            nav = nav
        ).Content()
    }
}
