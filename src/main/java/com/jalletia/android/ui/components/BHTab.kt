package com.jalletia.android.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** One navigation tab: its route, label, icon, and whether it is an action slot. */
data class BHTab(
    val route: String,
    val label: String,
    val icon: ImageVector,
    val isAction: Boolean = false,
)
