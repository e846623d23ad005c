/*
 * Models a test outcome as passed, failed with a reason, or still pending.
 */
package com.pelmetra.android.vm

sealed class TestableVerdict {
    data object Passed : TestableVerdict()
    data class Failed(val reason: String) : TestableVerdict()
    data object Pending : TestableVerdict()

    /**
     * Passed and Failed both count as completed; only Pending does not.
     */
    val isCompleted: Boolean get() = this !is Pending
    val isFailed: Boolean get() = this is Failed
}
