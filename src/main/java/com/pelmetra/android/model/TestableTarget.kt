/*
 * Target platforms, each serialized under its lowercase SerialName rather than its constant name.
 */
package com.pelmetra.android.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TestableTarget {
    @SerialName("native_ios") NATIVE_IOS,
    @SerialName("flutter") FLUTTER,
    @SerialName("native_android") NATIVE_ANDROID,
}
