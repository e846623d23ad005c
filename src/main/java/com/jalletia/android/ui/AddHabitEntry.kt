/*
 * Navigation destination that renders the add-habit content inside SafeAreaPage, using only the
 * host controller.
 */
package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * The entry parameter is never read, so the unused-parameter warning is suppressed.
 */
@Suppress("UNUSED_PARAMETER")
internal class AddHabitEntry(
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        SafeAreaPage {
            AddHabitContent(nav).Content()
        }
    }
}
