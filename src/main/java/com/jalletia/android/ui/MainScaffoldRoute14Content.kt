package com.jalletia.android.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.jalletia.android.ui.screens.SettingsScreen

class MainScaffoldRoute14Content(private val nav: NavHostController) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Back pops one entry rather than navigating to a fixed route.
        SettingsScreen(onBack = { nav.popBackStack() })
    }
}
