/*
 * Groups a track id and label with one filter status interval.
 */
package com.jalletia.android.ui.screens

import com.jalletia.android.filter.FilterStatusTimeline

internal data class OffSelection(
    val trackId: String,
    val label: String,
    val interval: FilterStatusTimeline.Interval,
)
