package com.pelmetra.android.ui

import androidx.compose.ui.graphics.Color

/** Shared UI colors. */
object TkColors {
    /**
     * These are ARGB hex values, and the leading FF makes each one fully opaque.
     */
    val VerdictPending = Color(0xFFF59E0B)
    val VerdictPassed = Color(0xFF22C55E)
    val VerdictFailed = Color(0xFFEF4444)
    val Agent = Color(0xFF2563EB)
    val Purple = Color(0xFF8B5CF6)
    /**
     * Accent and Agent share a value, as do FlaskGreen and VerdictPassed. Separate names let each
     * pair change independently.
     */
    val Accent = Color(0xFF2563EB)
    val FlaskGreen = Color(0xFF22C55E)
}
