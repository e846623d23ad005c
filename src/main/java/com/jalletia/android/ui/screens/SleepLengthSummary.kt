package com.jalletia.android.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jalletia.android.activity.NightEdgesRead

/** The sleep-length summary tile of the sleep goal screen, drawn by [SleepLengthSummaryContent]. */
@Composable
fun SleepLengthSummary(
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
        SleepLengthSummaryContent(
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
