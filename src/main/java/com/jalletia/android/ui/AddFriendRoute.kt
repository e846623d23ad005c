/*
 * Shows the add-friend destination inside SafeAreaPage by wrapping the navigation controller in
 * AddFriendRouteContent and drawing its content.
 */
package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun AnimatedContentScope.AddFriendRoute(nav: NavHostController) {
    SafeAreaPage {
        AddFriendRouteContent(
            nav = nav
        ).Content()
    }
}
