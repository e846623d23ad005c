/*
 * Maps wire strings to folder constants, and fromWire returns null for unknown values.
 */
package com.pelmetra.android.model

enum class TestableFolder(val wire: String) {
    QUEUE("queue"),
    AGENT("agent"),
    HUMAN("human"),
    DONE("done");

    companion object {
        fun fromWire(value: String): TestableFolder? = entries.firstOrNull { it.wire == value }
    }
}
