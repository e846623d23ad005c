package com.pelmetra.android.github

import com.pelmetra.android.model.Testable
import com.pelmetra.android.model.TestableSerializer
import kotlinx.serialization.Serializable

/**
 * Serializable snapshot of a folder's contents.
 *
 * @property fingerprint Fingerprint identifying this snapshot.
 * @property pelmetra   The pelmetra in the folder.
 */
@Serializable
data class FolderSnapshot(
    val fingerprint: String,
    val pelmetra: List<@Serializable(with = TestableSerializer::class) Testable>,
)
