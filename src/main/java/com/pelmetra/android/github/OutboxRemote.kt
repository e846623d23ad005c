package com.pelmetra.android.github

import com.pelmetra.android.model.Testable
import com.pelmetra.android.model.TestableFolder

/**
 * The GitHub operations the outbox needs to drive its I/O.
 */
interface OutboxRemote {
    suspend fun createTestable(testable: Testable, folder: TestableFolder)
    suspend fun fetchTestable(id: String, folder: TestableFolder): Testable
    /** Whether the testable exists in the given folder. */
    suspend fun testableExists(id: String, folder: TestableFolder): Boolean
    /**
     * Paired with moveTestableCleanup, which takes only the source folder and is a separate call.
     */
    suspend fun moveTestable(id: String, from: TestableFolder, to: TestableFolder)
    suspend fun moveTestableCleanup(id: String, from: TestableFolder)
    /**
     * Media is always addressed by testable id and folder, not uploaded standalone.
     */
    suspend fun uploadMedia(data: ByteArray, filename: String, testableId: String, folder: TestableFolder)
}
