package com.jalletia.android.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.jalletia.android.filter.FilterBlockSet

/** Tile content listing the blocked domains of the applied set, sorted. */
internal fun FilterEnforcedBlockedTile(applied: FilterBlockSet): @Composable ColumnScope.() -> Unit = {
    applied.blockedDomains.sorted().forEach { Mono(it) }
}
