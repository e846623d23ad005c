package com.jalletia.android.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jalletia.android.activity.NightEdgesRead

/** Restart lambda that re-runs the sleep goal screen content on recomposition. */
@Composable
fun SleepGoalScreenLambda4(
    averageSleep: Double,
    latestSleep: Double,
    sources: List<NightEdgesRead>,
    baseline: Double?,
    loading: Boolean,
    onUpdateTarget: (Double) -> Unit,
    onRerun: () -> Unit,
    modifier: Modifier,
) {
        // Forwards every captured value unchanged, so the content re-runs with the same inputs.
        sleepGoalScreenContent(
            averageSleep,
            latestSleep,
            sources,
            baseline,
            loading,
            onUpdateTarget,
            onRerun,
            modifier,
        )
}
