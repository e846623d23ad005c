package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class MainScaffoldRoute12(private val nav: NavHostController) :
    @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Unlike most routes, this passes the back stack entry on because the content reads its
        // arguments.
        SafeAreaPage(MainScaffoldRoute12Content(entry, nav))
    }
}
