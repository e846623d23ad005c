package com.jalletia.android.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.jalletia.android.ui.theme.Paper

/**
 * Renders a habit's scene object. Incomplete: desaturated and slightly
 * darkened. Complete: more saturated, with extra contrast and brightness.
 * Crossfades via [Crossfade] when the drawable changes; falls back to a
 * tinted Spa icon when the kind has no drawable.
 */
@Composable
fun ClayHabitIcon(kind: HabitObjectKind, done: Boolean, modifier: Modifier = Modifier) {
    val drawable = kind.drawable(done)
    if (drawable == null) {
        Icon(
            imageVector = Icons.Filled.Spa,
            contentDescription = null,
            modifier = modifier,
            tint = Paper.ink.copy(alpha = if (done) 0.92f else 0.5f),
        )
        return
    }
    // Crossfade is keyed on the drawable resource. If done flips but kind.drawable returns the
    // same resource, only the colour matrix changes, with no fade.
    Crossfade(
        targetState = drawable,
        modifier = modifier,
        animationSpec = tween(350),
        label = "clay",
    ) { res ->
        val painter = painterResource(res)
        // Children draw in order, so the two shadow layers sit under the object image.
        Box {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) { // blur needs API 31 — on older devices the icon is drawn without shadows
                // Wider, softer shadow layer tinted with the shadow colour.
                Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier
                        .matchParentSize()
                        .offset(x = 5.dp, y = 7.dp)
                        .alpha(0.2f)
                        .blur(6.dp),
                    colorFilter = ColorFilter.tint(Paper.shadowInk, BlendMode.SrcIn),
                )
                // Closer, tighter shadow layer; SrcIn keeps only the object's
                // own silhouette in the shadow colour.
                Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier
                        .matchParentSize()
                        .offset(x = 2.5.dp, y = 3.5.dp)
                        .alpha(0.13f)
                        .blur(2.5.dp),
                    colorFilter = ColorFilter.tint(Paper.shadowInk, BlendMode.SrcIn),
                )
            }
            // matchParentSize lets the shadows follow the Box without sizing it; this image alone
            // sets the size and is drawn on top.
            Image(
                painter = painter,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                colorFilter = ColorFilter.colorMatrix(
                    if (done) completeMatrix else incompleteMatrix,
                ),
            )
        }
    }
}

/**
 * Built once per process and shared by every icon. The offset is on a 0–255 scale, so -12.75
 * darkens each colour channel by 5%; alpha is left unchanged.
 */
private val incompleteMatrix = run {
    val saturation = ColorMatrix().apply {
        setToSaturation(0.25f)
    }
    val brightnessOffset = -12.75f
    val m = ColorMatrix(
        floatArrayOf(
            1f, 0f, 0f, 0f, brightnessOffset,
            0f, 1f, 0f, 0f, brightnessOffset,
            0f, 0f, 1f, 0f, brightnessOffset,
            0f, 0f, 0f, 1f, 0f,
        )
    )
    // Folds the saturation into the same matrix so one colour filter does both steps.
    m *= saturation
    m
}

/**
 * Contrast pivots on mid-grey 127.5. Offset = (1 - 1.06) * 127.5 + 20.4 = 12.75, so 127.5 maps to
 * 127.5 * 1.06 + 12.75 = 147.9, a 20.4 lift.
 */
private val completeMatrix = run {
    val saturation = ColorMatrix().apply {
        setToSaturation(1.18f)
    }
    val contrastScale = 1.06f
    val brightness = 20.4f
    // contrast around mid-grey plus a brightness lift
    val contrastOffset = (1f - contrastScale) * 127.5f + brightness
    val m = ColorMatrix(
        floatArrayOf(
            contrastScale, 0f, 0f, 0f, contrastOffset,
            0f, contrastScale, 0f, 0f, contrastOffset,
            0f, 0f, contrastScale, 0f, contrastOffset,
            0f, 0f, 0f, 1f, 0f,
        )
    )
    m *= saturation
    m
}
