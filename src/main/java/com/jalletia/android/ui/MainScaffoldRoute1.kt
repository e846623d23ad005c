package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Wraps the route's screen content in [SafeAreaPage].
 */
class MainScaffoldRoute1(private val nav: NavHostController) :
    @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    /**
     * Implementing this function type lets an instance be passed directly as a navigation
     * destination's composable content.
     */
    @Composable
    override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        SafeAreaPage(MainScaffoldRoute1Content(nav))
    }
}
