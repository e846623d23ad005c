package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Route body for AddFriendScreen; the back stack entry is unused, so no route arguments reach this
 * page.
 */
internal class MainScaffoldComposable17(
    private val nav: NavHostController
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        SafeAreaPage {
            MainScaffoldComposable17Content(
                nav = nav
            ).Content()
        }
    }

}
