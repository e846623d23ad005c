package com.jalletia.android.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.jalletia.android.data.isSleepHabitName
import com.jalletia.android.data.isTechUseHabitName
import com.jalletia.android.ui.screens.HomeScreen

@Composable
fun HomeRouteContent(nav: NavHostController) {
    HomeScreen(
        onOpenHabit = { habit ->
            when {
                // The tech-use check comes first because the filter route needs no
                // habit id. Sleep and detail routes embed the id, so a habit with a
                // null id opens nothing.
                habit.templateName.isTechUseHabitName() -> nav.navigate("filter")
                habit.templateName.isSleepHabitName() -> {
                    habit.id?.let { nav.navigate("habits/sleep/$it") }
                }
                else -> habit.id?.let { nav.navigate("habits/detail/$it") }
            }
        },
        onAddHabit = { nav.navigate("habits/add") },
        onCustomHabit = { nav.navigate("habits/custom") },
    )
}
