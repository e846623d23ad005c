package com.jalletia.android.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Restart lambda that re-runs the sleep goal screen content on recomposition. */
class SleepGoalScreenLambda4(
    private val averageSleep: Double,
    private val latestSleep: Double,
    private val sources: List<*>,
    private val baseline: Double?,
    private val loading: Boolean,
    private val onUpdateTarget: Function1<*, *>,
    private val onRerun: Function1<*, *>,
    private val modifier: Modifier,
    private val changed: Int,
    private val defaults: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * Only the composer and force come from the caller.
     */
    override fun invoke(
        composer: Composer?,
        force: Int
    ) {
        // Forwards every captured value unchanged, followed by the composer and force, so the
        // content re-runs with the same inputs.
        sleepGoalScreenContent(
            averageSleep,
            latestSleep,
            sources,
            baseline,
            loading,
            onUpdateTarget,
            onRerun,
            modifier,
            changed,
            defaults,
            composer,
            force
        )
    }
}
