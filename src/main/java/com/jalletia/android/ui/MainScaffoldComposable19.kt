package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jalletia.android.ui.screens.RecorderScreen

internal class MainScaffoldComposable19(
    private val nav: NavHostController
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {

    /**
     * The screen is composed directly, so onBack is remembered here instead of in a Content class;
     * popBackStack's Boolean is discarded.
     */
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry
    ) {

        val onBack = remember(nav) { {
            nav.popBackStack()
            Unit
        }
        }

        // No SafeAreaPage wrapper here
        RecorderScreen(onBack = onBack)
    }

}
