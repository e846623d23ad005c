package com.jalletia.android.activity

/**
 * ActivityBuckets.build leaves steps at 0 and unlockedSeconds null whenever hasData is false.
 */
data class ActivityBucket(
    /** Sequential index 0..N-1 within the display window. */
    val index: Int,
    /** Unix milliseconds at the start of this block. */
    val startMillis: Long,
    /** Unix milliseconds at the end of this block (exclusive). */
    val endMillis: Long,
    /** Estimated step count for this block (attributed from cumulative deltas). */
    val steps: Int,
    /** True if the block has started and watching spans covered at least half of it. */
    val hasData: Boolean,
    /** Seconds of phone screen-on time within this block. */
    val unlockedSeconds: Int? = null,
) {
    companion object {
        /** Minimum unlocked seconds in a block to count as genuine phone use. */
        const val PHONE_USE_SECONDS = 60
    }

    /** True if this block has steps > 0. Only meaningful when [hasData] is true. */
    val isActive: Boolean get() = hasData && steps > 0
    // Only meaningful when [hasData] — same trust rule already applied to [steps] above.
    val isPhoneUse: Boolean get() = hasData && (unlockedSeconds ?: 0) >= PHONE_USE_SECONDS
    /**
     * Both inputs already require hasData, so a blank block is never awake.
     */
    val isAwake: Boolean get() = isActive || isPhoneUse
}
