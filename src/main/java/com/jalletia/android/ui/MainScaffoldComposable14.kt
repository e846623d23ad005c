package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Route body that ignores the back stack entry, so no route arguments reach the page wrapped in
 * SafeAreaPage.
 */
internal class MainScaffoldComposable14(
    private val nav: NavHostController
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        SafeAreaPage {
            MainScaffoldComposable14Content(
                nav = nav
            ).Content()
        }
    }

}
