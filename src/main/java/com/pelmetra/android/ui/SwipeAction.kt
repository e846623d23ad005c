package com.pelmetra.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Internal, so the testing panel's rows in HumanTestingView.kt can build these actions.
 */
internal data class SwipeAction(
    val label: String,
    val color: Color,
    val icon: ImageVector,
    val onAction: () -> Unit,
)
