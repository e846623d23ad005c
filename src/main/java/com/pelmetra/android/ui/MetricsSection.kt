/*
 * Shows GitHub request counters passed in as a Counters value, formatted as UsageRow lines, plus a
 * Clear button that resets the shared metrics.
 */
package com.pelmetra.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.pelmetra.android.github.GitHubRequestMetrics

/** GitHub request counters: remaining rate limit, billed and total requests,
 *  and per-class (tree/read/write, blob cache hit/miss) breakdowns. */
class MetricsSection(private val metrics: GitHubRequestMetrics.Counters) {
    @Composable
    fun ColumnScope.invoke() {
        // A negative rateRemaining is treated as no rate-limit reading and shown as a dash, while
        // 4990 remaining of 5000 shows "4990/5000".
        val remaining = if (metrics.rateRemaining >= 0)
            "${metrics.rateRemaining}/${metrics.rateLimit}" else "—"
        UsageRow("Remaining this hour", remaining)
        UsageRow("Billed requests", "${metrics.billed}")
        UsageRow("Total sent (incl. free 304s)", "${metrics.total}")
        UsageRow(
            "├ tree / reads / writes",
            "${metrics.treeBilled} / ${metrics.readBilled} / ${metrics.writeBilled}",
        )
        UsageRow(
            "└ blob cache hit / miss",
            "${metrics.blobHit} / ${metrics.blobMiss}",
        )
        // Clear calls reset on GitHubRequestMetrics itself, not on the Counters instance held
        // here.
        TextButton(onClick = { GitHubRequestMetrics.reset() }) { Text("Clear") }
    }
}
