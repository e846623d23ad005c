package com.jalletia.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.jalletia.android.ui.BHHaptics
import com.jalletia.android.ui.noRippleClickable
import com.jalletia.android.ui.theme.Paper

// Tappable glyph frame and the glyph art size inside it.
private val GLYPH_BOX = 38.dp
/**
 * A 31dp glyph in a 38dp frame leaves 3.5dp on each side.
 */
private val GLYPH = 31.dp

/** Gold-gradient glyph on the raised slab: recolours the existing vector icon
 *  to the selected gold gradient via an offscreen SrcIn pass. */
private fun Modifier.goldGlyph(): Modifier =
    this
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            // Offscreen gives the glyph its own layer, so SrcIn keeps the gradient only where the
            // glyph has pixels. Without it the destination would include the slab, and the whole
            // rect would turn gold.
            drawContent()
            drawRect(
                brush = Brush.linearGradient(
                    colors = listOf(Paper.tabSelectedGoldGleam, Paper.tabSelectedGold, Paper.tabSelectedGoldDeep),
                    start = Offset.Zero,
                    end = Offset(size.width, size.height),
                ),
                blendMode = BlendMode.SrcIn,
            )
        }

/**
 * Top-level tab bar — a raised slab.
 *
 * A paper-cream rounded slab (26dp radius) floating at the bottom in a
 * raised-clay edge. Selected tab = gold-gradient glyph on the slab (SrcIn
 * recolour); inactive = faded ink on paper.
 *
 * The slab sits directly on the canvas with no backdrop plate. The bar is
 * overlaid in a Box and the slab aligned to BottomCenter; a spacer below
 * reserves height for the bar.
 */
@Composable
fun BHTabBar(
    tabs: List<BHTab>,
    selectedRoute: String?,
    onSelect: (BHTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same shape feeds the raised edge, the clip and the background, so all three outlines
    // line up.
    val slabShape = RoundedCornerShape(26.dp)

    // The Box takes the taller of its children. Slab height is 38dp frame + 2 × 9dp padding + 4dp
    // bottom = 60dp, matching the spacer. Navigation-bar insets can make the Box taller than that.
    Box(modifier = modifier.fillMaxWidth()) {
        // The paper-cream slab itself — bottom-anchored, no backdrop plate.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(horizontal = 16.dp)
                .padding(bottom = 4.dp),
        ) {
            // The raised-clay modifier sits before clip, so whatever it draws is not cut to the
            // slab shape. Only later modifiers and content are clipped.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .bhRaisedClay(slabShape, 11.dp, 6.dp, 6.dp)
                    .clip(slabShape)
                    .background(Paper.paper, slabShape)
                    .padding(horizontal = 6.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                tabs.forEach { tab ->
                    // An action tab is not a selectable destination —
                    // it never reports selected.
                    val selected = !tab.isAction && tab.route == selectedRoute
                    // The whole 38dp frame is the hit target, not just the glyph. Action tabs also
                    // reach onSelect.
                    Box(
                        modifier = Modifier
                            .size(GLYPH_BOX)
                            .noRippleClickable(
                                feel = BHHaptics.Feel.Select,
                                onClick = { onSelect(tab) },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = tab.icon,
                            contentDescription = tab.label,
                            modifier = Modifier
                                .size(GLYPH)
                                .then(if (selected) Modifier.goldGlyph() else Modifier),
                            tint = when {
                                // Unspecified leaves the vector's own alpha untouched. A tint with
                                // reduced alpha would dim the gold, because SrcIn takes its
                                // coverage from the glyph.
                                selected -> Color.Unspecified // gradient supplied via goldGlyph()
                                else -> Paper.ink.copy(alpha = 0.45f) // inactive
                            },
                        )
                    }
                }
            }
        }
        // Reserve the overlaid bar's height so the container measures tall
        // enough for the slab.
        Box(Modifier.height(60.dp))
    }
}
