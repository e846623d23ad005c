package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Hosts RecordSitesScreen inside SafeAreaPage and, through its function type, serves directly as
 * navigation composable content.
 */
class MainScaffoldRoute11(private val nav: NavHostController) :
    @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        SafeAreaPage(MainScaffoldRoute11Content(nav))
    }
}
