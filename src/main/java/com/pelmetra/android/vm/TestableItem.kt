/*
 * Holds the immutable state of one testable item shown in the UI, with a fresh random id per
 * instance unless one is given. Derived properties read completion and failure from the verdict
 * and decide whether the installed app lags the latest commit, first by commit counts, else by
 * hash. isAgentWorking reads needsUpdate, so changing that logic changes it too.
 */
package com.pelmetra.android.vm

import com.pelmetra.android.model.Iso8601
import com.pelmetra.android.model.ResultEntry
import java.util.UUID

/** UI item for a testable */
data class TestableItem(
    val id: String = UUID.randomUUID().toString(),
    val stableId: String,
    val title: String,
    val subtitle: String = "",
    val icon: String,
    val verdict: TestableVerdict = TestableVerdict.Pending,
    val results: List<ResultEntry> = emptyList(),
    val testInstructions: List<String> = emptyList(),
    val updatedAt: String = Iso8601.now(),
    val imageUrls: List<String> = emptyList(),
    val reportImageUrls: List<String> = emptyList(),
    val reportImagePaths: List<String> = emptyList(),
    val agentImagePaths: List<String> = emptyList(),
    val pendingNotes: String? = null,
    val latestCommitId: String? = null,
    val email: String? = null,
    val audioFilename: String? = null,
    val audioUrl: String? = null,
    val transcriptionModel: String? = null,
    val workingOn: String? = null,
    val preferOpenSource: Boolean? = null,
    val isPendingUpload: Boolean = false,
    val isUploadStuck: Boolean = false,
    val currentCommitHash: String = "unknown",
    val latestCommitCount: Int? = null,
    val currentAppCommitCount: String = "0",
) {
    val isCompleted: Boolean get() = verdict.isCompleted
    val isFailed: Boolean get() = verdict.isFailed

    val needsUpdate: Boolean get() {
        // Use commit count comparison when available
        if ((latestCommitCount ?: 0) > 0 && (currentAppCommitCount.toIntOrNull() ?: 0) > 0) {
            // Both counts must be positive to get here; latestCommitCount 12 with
            // currentAppCommitCount "10" gives true.
            return latestCommitCount!! > currentAppCommitCount.toInt()
        }
        // Fall back to hash comparison (supports short hash prefix)
        val latest = latestCommitId ?: return false
        if (latest.isEmpty()) return false
        // The default "unknown" means no installed hash is known, so no update is claimed.
        if (currentCommitHash == "unknown") return false
        if (latest == currentCommitHash) return false
        // A short latest hash such as "a1b2" matches an installed "a1b2c3d4" as up to date.
        if (currentCommitHash.startsWith(latest)) return false
        return true
    }

    val commitsAhead: Int? get() {
        val latestCount = latestCommitCount ?: return null
        val currentCount = currentAppCommitCount.toIntOrNull() ?: 0
        // Latest 12 and current "10" give 2; a newer installed build gives a negative result.
        if (latestCount > 0 && currentCount > 0) return latestCount - currentCount
        return null
    }

    val isAgentWorking: Boolean get() {
        if (workingOn.isNullOrEmpty()) return false
        // Work is reported only while the app is not behind.
        return !needsUpdate
    }
}
