/*
 * Navigation destination that passes its back-stack entry and controller to EditGoalContent inside
 * SafeAreaPage, so the goal editor can read the id argument.
 */
package com.jalletia.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class EditGoalEntry(
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        SafeAreaPage {
            EditGoalContent(entry, nav).Content()
        }
    }
}
