/*
 * Draws RecorderScreen straight into the animated scope, unlike the routes beside it, and handles
 * its back action by popping the navigation stack.
 */
package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jalletia.android.ui.screens.RecorderScreen

@Composable
internal fun AnimatedContentScope.RecorderRoute(nav: NavHostController) {
    // Remembered with nav as key, so RecorderScreen keeps one callback until the controller
    // changes; the trailing Unit drops popBackStack's Boolean.
    val onBack = remember(nav) { {
        nav.popBackStack()
        Unit
    }
    }

    // No SafeAreaPage wrapper here
    RecorderScreen(onBack = onBack)
}
