package com.pelmetra.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private, so only code in this file can build these actions.
 */
private data class SwipeAction(
    val label: String,
    val color: Color,
    val icon: ImageVector,
    val onAction: () -> Unit,
)
