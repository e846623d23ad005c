package com.jalletia.android.activity

/**
 * A night's sleep-adherence outcome: the night's window, how much of it was
 * evaluable, how much was phone activity, and the hit/miss verdict.
 */
data class SleepAdherenceResult(
    /** The hit/miss verdict. Meaningless when [isConclusive] is false. */
    val hit: Boolean,

    /** Start of the evaluation window. */
    val windowStartMillis: Long,

    /** End of the evaluation window. */
    val windowEndMillis: Long,

    /** Number of evaluable buckets in the window. */
    val evaluatedBuckets: Int,

    /** Buckets that were phone active. */
    val activeBuckets: Int,

    /** Longest contiguous run of active phone time within the window, in
     * minutes. */
    val longestActiveRunMinutes: Int,

    /** Total active phone time within the window, in minutes. */
    val totalActiveMinutes: Int,

    /** Why the night couldn't be graded. Null when conclusive. */
    val inconclusiveReason: String?,

    /** Probe buckets in the window. */
    val probeBuckets: Int = 0,

    /** Phone-use buckets in the window. */
    val phoneUseBuckets: Int = 0,

    /** Total phone-use minutes in the window. */
    val phoneUseMinutes: Int = 0,

    /** Detected fall-asleep time for display. */
    val fellAsleepAtMillis: Long? = null,

    /** Detected wake-up time for display. */
    val wokeUpAtMillis: Long? = null,
) {
    /**
     * A result is conclusive exactly when it carries no inconclusive reason, and only then is hit
     * meaningful.
     */
    val isConclusive: Boolean
        get() = inconclusiveReason == null

    /**
     * Since probeBuckets defaults to 0, results built without probe counts report no probe data.
     */
    val hasProbeData: Boolean
        get() = probeBuckets > 0
}
