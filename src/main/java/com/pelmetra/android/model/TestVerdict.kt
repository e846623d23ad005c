/*
 * The verdict serializes as lowercase "passed" or "failed", and wire yields the same strings as
 * the SerialName values.
 */
package com.pelmetra.android.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TestVerdict {
    @SerialName("passed") PASSED,
    @SerialName("failed") FAILED;

    val wire: String get() = if (this == PASSED) "passed" else "failed"
}
