package com.jalletia.android.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.jalletia.android.filter.FilterBlockSet

/** Tile content listing the effectively allowed domains of the applied set, sorted. */
internal fun FilterEnforcedAllowedTile(applied: FilterBlockSet): @Composable ColumnScope.() -> Unit = {
    applied.effectiveAllowedDomains.sorted().forEach { Mono(it) }
}
