package com.jalletia.android.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.jalletia.android.ui.screens.RecordSitesScreen

class MainScaffoldRoute11Content(private val nav: NavHostController) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Back returns to whichever destination opened this screen by popping the stack.
        RecordSitesScreen(onBack = { nav.popBackStack() })
    }
}
