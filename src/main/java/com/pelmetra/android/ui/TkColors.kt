package com.pelmetra.android.ui

import androidx.compose.ui.graphics.Color

/** Shared UI colors. */
object TkColors {
    /**
     * These are ARGB hex values, and the leading FF makes each one fully opaque.
     */
    val verdictPending = Color(0xFFF59E0B)
    val verdictPassed = Color(0xFF22C55E)
    val verdictFailed = Color(0xFFEF4444)
    val agent = Color(0xFF2563EB)
    val Purple = Color(0xFF8B5CF6)
    /**
     * accent and agent share a value, as do FlaskGreen and verdictPassed. Separate names let each
     * pair change independently.
     */
    val accent = Color(0xFF2563EB)
    val FlaskGreen = Color(0xFF22C55E)
}
