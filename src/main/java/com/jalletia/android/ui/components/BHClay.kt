package com.jalletia.android.ui.components

import androidx.compose.ui.graphics.Color

/** Shared colour for the soft clay shadow drawn by [bhRaisedClay]. */
object BHClay {
    /**
     * Default shadow colour for bhRaisedClay: black at 20% alpha.
     */
    val shade: Color = Color.Black.copy(alpha = 0.2f)
}
