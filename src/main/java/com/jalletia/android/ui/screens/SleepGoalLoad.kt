package com.jalletia.android.ui.screens

import java.time.LocalDate

/** Loads the sleep data for the given day and bedtime / wake time. */
internal suspend fun loadSleepGoal(
    sleep: SleepViewModel,
    day: LocalDate,
    bedtime: String,
    wakeTime: String
) {
    // Always passes true as the last argument.
    sleep.load(day, bedtime, wakeTime, true)
}
