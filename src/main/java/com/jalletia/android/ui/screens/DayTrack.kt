/*
 * Bundles an id, label, platform, optional note and a list of filter-status intervals as one
 * immutable value.
 */
package com.jalletia.android.ui.screens

import com.jalletia.android.filter.FilterStatusTimeline

internal data class DayTrack(
    val id: String,
    val label: String,
    val platform: String,
    val note: String?,
    val intervals: List<FilterStatusTimeline.Interval>,
)
