package com.jalletia.android.ui.components

import android.graphics.BlurMaskFilter
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Shared colour for the soft clay shadow drawn by [bhRaisedClay]. */
object BHClay {
    /**
     * Default shadow colour for bhRaisedClay: black at 20% alpha.
     */
    val shade: Color = Color.Black.copy(alpha = 0.2f)
}

/**
 * Draws a blurred copy of the shape's outline behind the content, shifted by
 * [dx]/[dy], using a NORMAL [BlurMaskFilter] of [radius]. Needs API 28; below
 * that, or with a non-positive radius, nothing is drawn.
 */
fun Modifier.bhRaisedClay(
    shape: Shape,
    radius: Dp,
    dy: Dp,
    dx: Dp = 0.dp,
    color: Color = BHClay.shade,
): Modifier = this.drawWithCache {
    // drawWithCache must still return a draw result, so an empty one is returned and the content
    // still draws without a shadow.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P || radius <= 0.dp) {
        onDrawBehind { }
    } else {
        // Outline, paint and pixel offsets are built in the cache block, so they are rebuilt only
        // when size or read state changes, not on every frame.
        val outline = shape.createOutline(size, layoutDirection, this)
        val paint = Paint().apply {
            this.color = color
            asFrameworkPaint().maskFilter =
                BlurMaskFilter(radius.toPx(), BlurMaskFilter.Blur.NORMAL)
        }
        val dxPx = dx.toPx()
        val dyPx = dy.toPx()
        onDrawBehind {
            val canvas = drawContext.canvas
            // Save and restore keep the translation from shifting content drawn after the shadow.
            canvas.save()
            canvas.translate(dxPx, dyPx)
            canvas.drawOutline(outline, paint)
            canvas.restore()
        }
    }
}
