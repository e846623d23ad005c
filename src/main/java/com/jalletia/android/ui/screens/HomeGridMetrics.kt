/*
 * Derives fixed home-grid cell sizes from a column count clamped to 1–4. Each size is chosen by
 * column count, and two columns fall to the else branches.
 */
package com.jalletia.android.ui.screens

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class HomeGridMetrics(columns: Int, val showLabels: Boolean = true) {
    /**
     * Out-of-range values clamp, for example 0 becomes 1 (row layout) and 7 becomes 4.
     */
    val columns = columns.coerceIn(1, 4)
    val cellWidth = when (this.columns) {
        1 -> 168.dp
        3 -> 116.dp
        4 -> 84.dp
        else -> 148.dp
    }
    val iconHeight = when (this.columns) {
        1 -> 120.dp
        3 -> 78.dp
        4 -> 58.dp
        else -> 100.dp
    }
    val labelFontSize = when (this.columns) {
        3 -> 15.sp
        4 -> 12.sp
        else -> 17.sp
    }
    val labelHeight = when (this.columns) {
        3 -> 38.dp
        4 -> 30.dp
        else -> 42.dp
    }
    val iconLabelGap = 4.dp
    val cellTopPadding = 6.dp
    val rowSpacing = 18.dp
    val isRow = this.columns == 1
    val rowLeadingPadding = 28.dp
    val rowTrailingPadding = 8.dp

    /**
     * For example, 3 columns with labels gives 6+78+4+38 = 126.dp, and 1 column gives 6+120 =
     * 126.dp.
     */
    val cellHeight = if (isRow || !showLabels) cellTopPadding + iconHeight else cellTopPadding + iconHeight + iconLabelGap + labelHeight
}
