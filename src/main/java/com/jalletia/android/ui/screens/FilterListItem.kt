package com.jalletia.android.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

import com.jalletia.android.filter.FilterBlockSet

/**
 * One row in the filter list. `pendingAt` is set while the item's change is
 * pending and null once it is active.
 *
 * `apply` maps a block set to the block set with this item's change applied.
 */
internal data class FilterListItem(
    val id: String,
    val label: String,
    val mono: Boolean,
    val pendingAt: Long? = null,
    val pendingVerb: String = "",
    val icon: ImageVector,
    val iconDescription: String,  // accessibility label for the icon
    val apply: (FilterBlockSet) -> FilterBlockSet,
)
