package com.jalletia.android.filter

import android.content.Context
import android.provider.Settings

/**
 * A stable, opaque per-device identifier: `Settings.Secure.ANDROID_ID`, or "android-unknown" when it is unavailable.
 */
object FilterDeviceId {
    /** Platform key for Android devices. */
    const val PLATFORM = "android"

    /**
     * getString can return null. Every such device then shares the same fallback id.
     */
    fun current(context: Context): String = Settings.Secure.getString(context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID) ?: "android-unknown"
}
