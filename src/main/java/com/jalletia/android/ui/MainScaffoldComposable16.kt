package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Route body for FriendsScreen; the back stack entry and its arguments are ignored, content sits
 * in SafeAreaPage.
 */
internal class MainScaffoldComposable16(
    private val nav: NavHostController
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        SafeAreaPage {
            MainScaffoldComposable16Content(
                nav = nav
            ).Content()
        }
    }

}
