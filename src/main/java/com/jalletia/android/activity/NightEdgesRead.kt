package com.jalletia.android.activity

/**
 * A night's reported fall-asleep and wake-up times together with their
 * graded bedtime and wake edges.
 */
data class NightEdgesRead(
    val fellAsleepAtMillis: Long?,
    val wokeUpAtMillis: Long?,
    val bedEdge: SleepGoalSummary.Edge?,
    val wakeEdge: SleepGoalSummary.Edge?,
) {
    /**
     * Looks only at the reported times; graded edges alone leave this false.
     */
    val hasAnyEdge: Boolean get() = fellAsleepAtMillis != null || wokeUpAtMillis != null
}
