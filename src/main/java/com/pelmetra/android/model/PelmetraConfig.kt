/*
 * Holds the settings for one repository and derives from them the owner and repo names, the four
 * working directories under pelmetraPath, and icon lookups that fall back to defaultIcon.
 */
package com.pelmetra.android.model

data class PelmetraConfig(
    val githubRepo: String,
    val githubBranch: String = "main",
    val patKey: String,
    val openRouterKeyKey: String = "openrouter_api_key",
    val emailKey: String = "pelmetra_user_email",
    val pelmetraPath: String = "pelmetra",
    val currentCommitHash: String = "unknown",
    val currentCommitMessage: String = "unknown",
    val commitCount: String = "0",
    /** Map of testable id → icon name. */
    val iconMapping: Map<String, String> = emptyMap(),
    /** Fallback icon name when no mapping matches. */
    val defaultIcon: String = "flask",
) {
    /**
     * Splits githubRepo at slashes: "a/b/c" gives owner "a" and repo "c"; with no slash, owner and
     * repo both equal githubRepo.
     */
    val owner: String get() = githubRepo.substringBefore('/')
    val repo: String get() = githubRepo.substringAfterLast('/')

    val agentDir: String get() = "$pelmetraPath/agent"
    val humanDir: String get() = "$pelmetraPath/human"
    val queueDir: String get() = "$pelmetraPath/queue"
    val doneDir: String get() = "$pelmetraPath/done"

    /**
     * Maps each folder to its directory; for example, AGENT gives "pelmetra/agent" with the
     * default pelmetraPath.
     */
    fun dir(folder: TestableFolder): String = when (folder) {
        TestableFolder.QUEUE -> queueDir
        TestableFolder.AGENT -> agentDir
        TestableFolder.HUMAN -> humanDir
        TestableFolder.DONE -> doneDir
    }

    fun iconFor(id: String): String = iconMapping[id] ?: defaultIcon
}
