/*
 * Testing states, each carrying a fixed human-readable label string.
 */
package com.pelmetra.android.model

enum class TestingState(val label: String) {
    AWAITING_TESTER("awaiting tester"),
    NEEDS_FIX("needs fix"),
    READY_TO_RETEST("ready to re-test"),
    COMPLETED("completed"),
}
