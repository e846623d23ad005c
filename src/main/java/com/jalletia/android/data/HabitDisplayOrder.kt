/*
 * Maps habit names to display ranks by keyword checks and sorts lists by that rank, with unmatched
 * names last.
 */
package com.jalletia.android.data

/**
 * Canonical balanced-life order for display (sleep → screen → mind → move → read → write → hygiene → meal → outdoors).
 */
fun canonicalHabitDisplayRank(name: String): Int {
    if (name.isSleepHabitName()) return 0
    if (name.isTechUseHabitName()) return 1
    val l = name.lowercase()
    if (l.contains("mindful") || l.contains("meditat")) return 2
    if (name.isExerciseHabitName()) return 3
    // Earlier checks win: a name with both "read" and "journal" ranks 4, not 5.
    if (l.contains("read")) return 4
    if (l.contains("writ") || l.contains("gratitude") || l.contains("journal")) return 5
    if (l.contains("brush") || l.contains("teeth")) return 6
    // "diet" must be the whole lowercased name, while "meal" may appear anywhere.
    if (l.contains("meal") || l == "diet") return 7
    if (l.contains("walk")) return 8
    return 100
}

fun <T> List<T>.sortedByCanonicalHabitOrder(name: (T) -> String): List<T> {
    // sortedWith is stable, so habits sharing a rank, including every 100, keep their input order.
    return sortedWith { a, b ->
        compareValues(canonicalHabitDisplayRank(name(a)), canonicalHabitDisplayRank(name(b)))
    }
}

fun List<UserHabit>.sortedByCanonicalDisplayOrder(): List<UserHabit> =
    sortedByCanonicalHabitOrder { it.templateName }
