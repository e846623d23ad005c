/*
 * Shows the add-habit screen and wires its callbacks: finishing pops the back stack, and choosing
 * custom navigates to the habits/custom route.
 */
package com.jalletia.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.jalletia.android.ui.screens.AddHabitScreen

internal class AddHabitContent(private val nav: NavHostController) {
    @Composable
    fun Content() {
        // The trailing Unit discards the Boolean that popBackStack returns.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        val onCustom = remember(nav) { { nav.navigate("habits/custom") } }
        AddHabitScreen(onDone = onBack, onCustom = onCustom)
    }
}
