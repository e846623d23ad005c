/*
 * Navigation destination that reads the habit id from its back-stack entry and renders
 * HabitDetailContent for that id inside SafeAreaPage.
 */
package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class HabitDetailEntry(
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // A missing id argument becomes an empty string.
        val id = entry.arguments?.getString("id") ?: ""
        SafeAreaPage {
            HabitDetailContent(id, nav).Content()
        }
    }
}
