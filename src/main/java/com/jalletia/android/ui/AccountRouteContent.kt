/*
 * Maps AccountOverviewScreen's two actions to navigation pushes, so each tap stacks a new
 * destination above the overview.
 */
package com.jalletia.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.jalletia.android.ui.screens.AccountOverviewScreen

internal class AccountRouteContent(
    private val nav: NavHostController
) {

    @Composable
    fun Content() {

// UI Account overview
        val onSettings = remember(nav) { { nav.navigate("account/settings"); Unit } }
        // Both callbacks are remembered with nav as key, so the screen receives the same lambdas
        // across recompositions.
        val onAbout = remember(nav) { { nav.navigate("account/about"); Unit } }

        AccountOverviewScreen(onSettings = onSettings, onAbout = onAbout)

    }

}
