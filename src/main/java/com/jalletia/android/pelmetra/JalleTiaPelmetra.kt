package com.jalletia.android.pelmetra

import com.pelmetra.android.model.PelmetraConfig
import com.pelmetra.android.vm.TestingViewModel

/**
 * JalleTia's wiring of the Pelmetra SDK: one shared [config] and a lazily created [viewModel].
 */
object JalleTiaPelmetra {
    val config = PelmetraConfig(
        pelmetraPath = "JalleTia/pelmetra",
        githubRepo = "habit-dev/jalletia",
        patKey = "github_pat_for_jalletia_pelmetra",
        // Build identity, with fallbacks when empty.
        currentCommitHash = "c0bb9a1efda02299a4d34ae48316590521b3eb21".ifEmpty { "unknown" },
        commitCount = "7309".ifEmpty { "0" },
        // Route keys mapped to symbol names.
        iconMapping = mapOf(
            "sign-in" to "person.fill",
            "habit-verification" to "checkmark.circle.fill"
        )
    )

    /**
     * Created on first access, not at object load; every later caller shares this one instance,
     * built from [config].
     */
    val viewModel by lazy { TestingViewModel(config) }
}
