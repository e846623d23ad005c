package com.jalletia.android.filter

/**
 * One device enrolled under the account, with its last-known protection state.
 * - [retiredAt] is set when the device was revoked; null means active.
 */
data class FilterDeviceStatus(
    val deviceId: String,
    val platform: String,
    val isOn: Boolean,
    val signedOut: Boolean = false,
    /** When the device last went protection-off. */
    val lastOffAt: Long? = null,
    val lastEventAt: Long? = null,
    val enrolledAt: Long? = null,
    /** When revoked, else null. */
    val retiredAt: Long? = null,
) {
    /**
     * Retirement depends only on retiredAt; isOn and signedOut are not considered.
     */
    val isRetired: Boolean get() = retiredAt != null

    /** The first 8 characters of the device id. */
    val shortId: String get() = deviceId.take(8)

    /**
     * This calls the top-level platformLabel function with the platform key. The property of the
     * same name takes no argument.
     */
    val platformLabel: String get() = platformLabel(platform)
}
