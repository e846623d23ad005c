/*
 * Shows the friends destination inside SafeAreaPage by wrapping the navigation controller in
 * FriendsRouteContent and drawing its content.
 */
package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun AnimatedContentScope.FriendsRoute(nav: NavHostController) {
    SafeAreaPage {
        FriendsRouteContent(
            nav = nav
        ).Content()
    }
}
