package com.jalletia.android.domain

/**
 * The period the map rolls a habit's days up into.
 */
enum class HabitPeriod(val label: String, val days: Int) {
    /**
     * days is the window length; MONTH is a flat 30 days, not a calendar month.
     */
    TODAY("Today", 1),
    WEEK("Past week", 7),
    MONTH("Past month", 30);

    /** "this past week"-style phrase for summary copy. */
    val pokePhrase: String
        get() = when (this) {
            TODAY -> "today"
            WEEK -> "this past week"
            MONTH -> "this past month"
        }
}
