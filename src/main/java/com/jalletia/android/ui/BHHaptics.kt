package com.jalletia.android.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * JalleTia's haptics, routed through **HapticFeedbackConstants** on the calling view:
 *
 *  - [Feel.Tap] → **VIRTUAL_KEY**
 *  - [Feel.Object] → **LONG_PRESS**
 *  - [Feel.Select] → **SEGMENT_TICK** (API 34+), else **CLOCK_TICK**
 *  - [Feel.Success] → **CONFIRM** (API 30+), else **LONG_PRESS**
 */
object BHHaptics {
    enum class Feel { Tap, Object, Select, Success }

    /** Fire [feel]'s haptic on [view]. */
    fun play(view: View, feel: Feel) {
        // The returned Boolean is ignored; the system may skip feedback when haptics are disabled
        // for this view or device.
        view.performHapticFeedback(constantFor(feel))
    }

    private fun constantFor(feel: Feel): Int = when (feel) {
        Feel.Tap -> HapticFeedbackConstants.VIRTUAL_KEY

        Feel.Object -> HapticFeedbackConstants.LONG_PRESS

        // SEGMENT_TICK where available (API 34+), CLOCK_TICK before that.
        Feel.Select -> if (Build.VERSION.SDK_INT >= 34) {
            HapticFeedbackConstants.SEGMENT_TICK
        } else {
            HapticFeedbackConstants.CLOCK_TICK
        }
        // CONFIRM where available (API 30+), else fall back to LONG_PRESS.
        Feel.Success -> if (Build.VERSION.SDK_INT >= 30) {
            HapticFeedbackConstants.CONFIRM
        } else {
            HapticFeedbackConstants.LONG_PRESS
        }
    }
}
