/*
 * Parses goal text into minutes, checks strings for an exact HH:mm time, and classifies habit
 * names by case-insensitive substring matching.
 */
package com.jalletia.android.data

/**
 * Leading digits give the count and the rest must be a minute unit, so "30 mins" and "30min" give
 * 30, while "0 min" or "1 hour" give null.
 */
fun minutesFromGoalText(value: String): Int? {
    val trimmed = value.trim().lowercase()
    val numberPart = trimmed.takeWhile { it.isDigit() }
    val minutes = numberPart.toIntOrNull() ?: return null
    if (minutes <= 0) return null
    val unit = trimmed.drop(numberPart.length).trim()
    return if (unit in setOf("min", "mins", "minute", "minutes")) minutes else null
}

/**
 * Each field must have exactly two digits, so "9:05" fails but "09:05" passes.
 */
internal fun isCanonicalTime(value: String): Boolean {
    val pieces = value.split(":")
    if (pieces.size != 2 || pieces[0].length != 2 || pieces[1].length != 2) return false
    val hour = pieces[0].toIntOrNull() ?: return false
    val minute = pieces[1].toIntOrNull() ?: return false
    return hour in 0..23 && minute in 0..59
}

fun String.isSleepHabitName(): Boolean =
    lowercase().let { it.contains("sleep") || it.contains("wake up") }

fun String.isTechUseHabitName(): Boolean =
    lowercase().let { it.contains("healthy tech") || it.contains("distraction") }

fun String.isExerciseHabitName(): Boolean =
    lowercase().let { it.contains("exercise") || it.contains("workout") || it.contains("gym") }
