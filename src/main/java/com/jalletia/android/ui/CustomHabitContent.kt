/*
 * Shows the custom-habit screen. Its one done callback pops the back stack and is remembered per
 * controller, so recompositions reuse the same lambda.
 */
package com.jalletia.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.jalletia.android.ui.screens.CustomHabitScreen

internal class CustomHabitContent(private val nav: NavHostController) {
    @Composable
    fun Content() {
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        CustomHabitScreen(onDone = onBack)
    }
}
