package com.jalletia.android.filter

/**
 * An on/off report for one device; reason may be null and endsCoverage defaults to false.
 */
data class FilterStatusEvent(
    val deviceId: String,
    val platform: String,
    val at: Long,
    val isOn: Boolean,
    val reason: String? = null,
    val endsCoverage: Boolean = false,
) {
    /** Display label for [platform]. */
    val platformLabel: String get() = platformLabel(platform)

    /**
     * Whether this event should keep the last state rather than overwrite it:
     * an off event whose reason is a system teardown.
     */
    val holdsLastState: Boolean
        get() = !isOn && FilterEventStore.isSystemTeardown(reason)
}
