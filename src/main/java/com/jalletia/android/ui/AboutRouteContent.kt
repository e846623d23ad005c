/*
 * Connects AboutScreen to navigation so that its back action pops the current destination off the
 * controller's back stack.
 */
package com.jalletia.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.jalletia.android.ui.screens.AboutScreen

internal class AboutRouteContent(
    private val nav: NavHostController
) {

    @Composable
    fun Content() {

        // Keying remember on nav keeps one stable lambda until the controller changes, and the
        // trailing Unit discards popBackStack's Boolean result.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }

        AboutScreen(onBack = onBack)

    }

}
