package com.jalletia.android.ui.components

import com.jalletia.android.R
import com.jalletia.android.data.UserHabit

/// The drawable family used for a habit object.
enum class HabitObjectKind {
    SLEEP,
    TECH_USE,
    MINDFULNESS,
    EXERCISE,
    READING,
    WRITING,
    BRUSH_TEETH,
    MEAL_PREP,
    WALK,
    OTHER;

    /// The drawable backing this kind in the given completion state. `null` for [OTHER], which
    /// has no art of its own.
    fun drawable(done: Boolean): Int? = when (this) {
        SLEEP -> if (done) R.drawable.clay_sleep_complete else R.drawable.clay_sleep_incomplete
        TECH_USE -> if (done) R.drawable.clay_tech_use_complete else R.drawable.clay_tech_use_incomplete
        MINDFULNESS -> if (done) R.drawable.clay_mindfulness_complete else R.drawable.clay_mindfulness_incomplete
        EXERCISE -> if (done) R.drawable.clay_exercise_complete else R.drawable.clay_exercise_incomplete
        READING -> if (done) R.drawable.clay_reading_complete else R.drawable.clay_reading_incomplete
        WRITING -> if (done) R.drawable.clay_writing_complete else R.drawable.clay_writing_incomplete
        BRUSH_TEETH -> if (done) R.drawable.clay_brush_teeth_complete else R.drawable.clay_brush_teeth_incomplete
        MEAL_PREP -> if (done) R.drawable.clay_meal_prep_complete else R.drawable.clay_meal_prep_incomplete
        WALK -> if (done) R.drawable.clay_walk_complete else R.drawable.clay_walk_incomplete
        OTHER -> null
    }

    companion object {
        /// Maps a habit (or any name string) to a kind. A sleep schedule wins outright; otherwise
        /// keywords in the name decide, and a step goal is the last fallback before [OTHER].
        fun classify(
            name: String,
            hasSleepSchedule: Boolean = false,
            hasStepGoal: Boolean = false,
        ): HabitObjectKind {
            if (hasSleepSchedule) return SLEEP

            // Lowercasing makes every keyword match case-insensitive, so the keywords must stay
            // lowercase.
            val n = name.lowercase()
            // Branches are tried in order and the first match wins, so a name with several
            // keywords takes the earliest one. For example, "Read before sleep" becomes SLEEP, not
            // READING, and "Gym walk" becomes EXERCISE.
            return when {
            n.contains("sleep") || n.contains("wake up") -> SLEEP
            n.contains("healthy tech") || n.contains("distraction") -> TECH_USE
            n.contains("mindful") || n.contains("meditat") -> MINDFULNESS
            n.contains("exercise") || n.contains("workout") || n.contains("gym") -> EXERCISE
            n.contains("read") -> READING
            n.contains("writ") || n.contains("gratitude") || n.contains("journal") -> WRITING
            n.contains("brush") || n.contains("teeth") || n.contains("tooth") -> BRUSH_TEETH
            n.contains("meal") || n.contains("diet") -> MEAL_PREP
            n.contains("walk") -> WALK
            // A step goal only counts when no keyword matched, so "Gym" with a step goal stays
            // EXERCISE.
            hasStepGoal -> WALK
            else -> OTHER
            }
        }

        /**
         * The sleep schedule is always passed as false here, so a habit reaches SLEEP only through
         * its template name.
         */
        fun of(habit: UserHabit): HabitObjectKind =
            classify(
                habit.templateName,
                hasSleepSchedule = false,
                hasStepGoal = habit.stepGoal != null,
            )
    }
}
