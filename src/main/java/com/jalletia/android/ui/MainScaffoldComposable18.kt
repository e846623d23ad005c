package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Route body for AccountOverviewScreen; the back stack entry is ignored, so its arguments never
 * reach the screen.
 */
internal class MainScaffoldComposable18(
    private val nav: NavHostController
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        SafeAreaPage {
            MainScaffoldComposable18Content(
                nav = nav
            ).Content()
        }
    }

}
