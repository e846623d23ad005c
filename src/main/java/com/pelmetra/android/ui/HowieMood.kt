/*
 * Three moods, and every mood but STARVING counts as happy.
 */
package com.pelmetra.android.ui

/** Howie's three moods. */
enum class HowieMood {
    FED,
    WORRIED,
    STARVING,
    ;

    fun isHappy(): Boolean = this != STARVING
}
