package com.jalletia.android.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalView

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
        Feel.Select -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            HapticFeedbackConstants.SEGMENT_TICK
        } else {
            HapticFeedbackConstants.CLOCK_TICK
        }
        // CONFIRM where available (API 30+), else fall back to LONG_PRESS.
        Feel.Success -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            HapticFeedbackConstants.CONFIRM
        } else {
            HapticFeedbackConstants.LONG_PRESS
        }
    }
}

/**
 * Wrap an Android onClick so it fires a haptic before forwarding. Use for any tap target where
 * the user expects a 'something happened' sensation.
 */
@Composable
fun bhClick(feel: BHHaptics.Feel = BHHaptics.Feel.Tap, onClick: () -> Unit): () -> Unit {
    val view = LocalView.current
    // Keyed on onClick too, so a new callback rebuilds the wrapper instead of a stale one being
    // called.
    return remember(view, feel, onClick) {
        {
            // The haptic plays before onClick, so feedback still fires even if the callback
            // throws.
            BHHaptics.play(view, feel)
            onClick()
        }
    }
}

/**
 * Toggle-style haptics — fires the given feel, then forwards the new selection state.
 */
@Composable
fun bhToggle(feel: BHHaptics.Feel = BHHaptics.Feel.Tap, onChange: (Boolean) -> Unit): (Boolean) -> Unit {
    val view = LocalView.current
    return remember(view, feel, onChange) {
        { on ->
            BHHaptics.play(view, feel)
            onChange(on)
        }
    }
}

/**
 * Clickable modifier that fires a haptic before forwarding the click.
 * Apply via `Modifier.bhClickable { … }` on Box/Column.
 */
fun Modifier.bhClickable(
    feel: BHHaptics.Feel = BHHaptics.Feel.Tap,
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier = composed {
    // composed lets this modifier read LocalView and keep remembered state for each element it is
    // applied to.
    val view = LocalView.current
    val click = remember(view, feel, onClick) {
        {
            BHHaptics.play(view, feel)
            onClick()
        }
    }
    // When enabled is false the click never runs, so no haptic plays either.
    this.clickable(enabled = enabled, onClick = click)
}

// Wires a clickable with haptic that doesn't draw a default ripple.
fun Modifier.noRippleClickable(
    feel: BHHaptics.Feel = BHHaptics.Feel.Tap,
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier = composed {
    val view = LocalView.current
    // Remembered without keys so the same interaction source survives recompositions; together
    // with a null indication this drops the ripple.
    val source = remember { MutableInteractionSource() }
    val click = remember(view, feel, onClick) {
        {
            BHHaptics.play(view, feel)
            onClick()
        }
    }
    this.clickable(
        interactionSource = source,
        indication = null,
        enabled = enabled,
        onClick = click,
    )
}
