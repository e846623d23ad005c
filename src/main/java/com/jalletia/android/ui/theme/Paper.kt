/*
 * Holds the app's fixed colours as Compose Color values in one object, so every screen reads the
 * same shades by name; each value is created once, when the object is first used.
 */
package com.jalletia.android.ui.theme

import androidx.compose.ui.graphics.Color

/** The paper-and-ink palette the whole UI draws with. */
object Paper {
    /**
     * Each literal is alpha, red, green, blue in hex; the leading FF makes every colour here fully
     * opaque.
     */
    val paper = Color(0xFFF3F0E6)
    val raised = Color(0xFFFBFAF5)
    val cream = Color(0xFFEDE5D0)
    val ink = Color(0xFF2A2925)
    val soft = Color(0xFF67645C)
    val faint = Color(0xFF9C998F)
    val shadowInk = Color(0xFF1C1B18)
    val sproutGreen = Color(0xFF4C8A3C)
    val phoneSage = Color(0xFF7FA07A)
    val accent = Color(0xFF3C7A58)
    val offRose = Color(0xFFCF8F88)
    val stepsClay = Color(0xFFC4875A)
    val tabSelectedGold = Color(0xFFD6A63A)
    val tabSelectedGoldDeep = Color(0xFFB0832A)
    val tabSelectedGoldGleam = Color(0xFFF0D27C)
}
