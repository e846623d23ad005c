/*
 * Models five kinds of change to a Testable as a closed set of records. Each record is tagged by
 * its SerialName, so the concrete type survives a round trip through kotlinx.serialization. Every
 * variant answers the same three questions: which id it targets, which TestableFolder it ends in,
 * and which full Testable, if any, it carries. Callers can therefore handle any variant through
 * the interface without matching on its type.
 */
package com.pelmetra.android.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface OutboxOperation {
    val testableId: String
    val destinationFolder: TestableFolder
    /**
     * Null for Cleanup and Move, which carry only an id; the other three variants return their
     * embedded Testable.
     */
    val pendingTestable: Testable?

    @Serializable
    @SerialName("create")
    data class Create(
        @Serializable(with = TestableSerializer::class)
        val testable: Testable,
        val folder: TestableFolder,
    ) : OutboxOperation {
        override val testableId: String get() = testable.id
        override val destinationFolder: TestableFolder get() = folder
        override val pendingTestable: Testable? get() = testable
    }

    @Serializable
    @SerialName("update")
    data class Update(
        @Serializable(with = TestableSerializer::class)
        val testable: Testable,
        val folder: TestableFolder,
    ) : OutboxOperation {
        override val testableId: String get() = testable.id
        override val destinationFolder: TestableFolder get() = folder
        override val pendingTestable: Testable? get() = testable
    }

    @Serializable
    @SerialName("verdict")
    data class Verdict(
        @Serializable(with = TestableSerializer::class)
        val testable: Testable,
        val source: TestableFolder,
        val destination: TestableFolder,
    ) : OutboxOperation {
        override val testableId: String get() = testable.id
        /**
         * The destination, not the source, is reported, so a Verdict counts as ending in its
         * target folder.
         */
        override val destinationFolder: TestableFolder get() = destination
        override val pendingTestable: Testable? get() = testable
    }

    @Serializable
    @SerialName("cleanup")
    data class Cleanup(
        val id: String,
        val folder: TestableFolder,
    ) : OutboxOperation {
        override val testableId: String get() = id
        override val destinationFolder: TestableFolder get() = folder
        override val pendingTestable: Testable? get() = null
    }

    @Serializable
    @SerialName("move")
    data class Move(
        val id: String,
        val from: TestableFolder,
        val to: TestableFolder,
    ) : OutboxOperation {
        override val testableId: String get() = id
        /**
         * Likewise reports to; from is not exposed through the interface.
         */
        override val destinationFolder: TestableFolder get() = to
        override val pendingTestable: Testable? get() = null
    }
}
