/*
 * Lists the config's source repository, branch, path and current commit hash as four UsageRow
 * label/value lines in the caller's column, in that order.
 */
package com.pelmetra.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.pelmetra.android.model.PelmetraConfig

/** Config source details: repo, branch, path, commit. */
class ConfigSection(private val config: PelmetraConfig) {
    @Composable
    fun ColumnScope.invoke() {
        UsageRow("Repo", config.githubRepo)
        UsageRow("Branch", config.githubBranch)
        UsageRow("Path", config.pelmetraPath)
        UsageRow("Commit", config.currentCommitHash)
    }
}
