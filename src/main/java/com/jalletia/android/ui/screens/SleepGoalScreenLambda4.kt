package com.jalletia.android.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jalletia.android.activity.NightEdgesRead

/** Restart lambda that re-runs the sleep goal screen content on recomposition. */
class SleepGoalScreenLambda4(
    private val averageSleep: Double,
    private val latestSleep: Double,
    private val sources: List<NightEdgesRead>,
    private val baseline: Double?,
    private val loading: Boolean,
    private val onUpdateTarget: (Double) -> Unit,
    private val onRerun: () -> Unit,
    private val modifier: Modifier,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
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
}
