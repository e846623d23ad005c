/*
 * Shows a floating testing control while the view model's showBanner flow is true, fading between
 * a collapsed two-icon banner and HumanTestingPanel, with NewTestableSheet on top when requested.
 * The banner's corner is stored by BannerAnchor name in PelmetraEnv.prefs and read back when the
 * banner is first composed. Its position is the anchor's center plus any drag delta, passed
 * through spring animations, so both dragging and snapping animate. A long press then drag on the
 * row moves it, while short taps go to each icon.
 */
package com.pelmetra.android.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Science
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelmetra.android.PelmetraEnv
import com.pelmetra.android.vm.TestingViewModel
import kotlin.math.roundToInt

/**
 * The draggable testing-actions control: a banner pinned to one of four screen corners.
 * Long-press to "enter edit mode" (the icons shake), then drag to reposition — it snaps to the
 * nearest corner on release, and the corner persists. Tap the flask to open the hub; tap the mic
 * for a new Testable.
 */
@Composable
fun TestingBanner(viewModel: TestingViewModel, modifier: Modifier = Modifier) {
    val showBanner by viewModel.showBanner.collectAsStateWithLifecycle()
    // These flags are remembered before the early return, so they keep their values while the
    // banner is hidden.
    var showPanel by remember { mutableStateOf(false) }
    var showNewTestable by remember { mutableStateOf(false) }

    // Returning here hides everything, including an open panel or sheet.
    if (!showBanner) return

    androidx.compose.foundation.layout.Box(modifier.fillMaxSize()) {
        // Opposite visibility conditions make one view fade out as the other fades in;
        // matchParentSize lets the banner's layout span the whole area to find its corners.
        AnimatedVisibility(
            visible = !showPanel,
            modifier = Modifier.matchParentSize(),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            CollapsedBanner(onOpenPanel = { showPanel = true }, onRecord = { showNewTestable = true })
        }

        AnimatedVisibility(
            visible = showPanel,
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(200)),
        ) {
            // Closing the panel brings back the collapsed banner; recording from it opens the same
            // sheet as the mic icon.
            HumanTestingPanel(viewModel, { showPanel = false }, { showNewTestable = true })
        }
    }

    // Placed outside the Box, so the sheet shows over either the banner or the panel.
    if (showNewTestable) {
        NewTestableSheet(viewModel, { showNewTestable = false })
    }
}

@Composable
private fun CollapsedBanner(onOpenPanel: () -> Unit, onRecord: () -> Unit) {
    val density = LocalDensity.current
    // A missing key falls back to TopTrailing, and an unknown stored name makes valueOf throw,
    // which runCatching also turns into TopTrailing.
    var anchor by remember {
        mutableStateOf(
            runCatching { BannerAnchor.valueOf(PelmetraEnv.prefs.getString("bannerAnchor", null) ?: "TopTrailing") }
                .getOrDefault(BannerAnchor.TopTrailing)
        )
    }
    // Pixel distance moved since the drag began, reset to zero on drop.
    var dragX by remember { mutableFloatStateOf(0f) }
    var dragY by remember { mutableFloatStateOf(0f) }
    // True from drag start until the drop or a tap on either icon; drives the jiggle and makes
    // taps leave edit mode.
    var editing by remember { mutableStateOf(false) }
    // Both sizes are zero until onSizeChanged reports them after the first layout.
    var containerSize by remember { mutableStateOf(IntSize.Zero) }
    var bannerSize by remember { mutableStateOf(IntSize.Zero) }

    // Jiggle while in edit mode, so the banner reads as draggable.
    val transition = rememberInfiniteTransition("jiggle")
    // Swings between -1.2 and 1.2 degrees, 140 ms each way; only applied while editing.
    val rot by transition.animateFloat(
        initialValue = -1.2f, targetValue = 1.2f,
        animationSpec = infiniteRepeatable(tween(140), androidx.compose.animation.core.RepeatMode.Reverse),
        label = "rot",
    )

    // At density 2.0 this is 32 px.
    val inset = with(density) { 16.dp.toPx() }
    val resting = anchor.center(containerSize, bannerSize, inset)
    // center gives the banner's middle, so half its size is subtracted to get the top-left offset:
    // center x 1000, width 120 and dragX -50 give 1000 - 60 - 50 = 890.
    val targetX = resting.x - bannerSize.width / 2f + dragX
    val targetY = resting.y - bannerSize.height / 2f + dragY
    // When a drop resets the drag and changes the anchor, the spring glides the banner into the
    // new corner instead of jumping.
    val x by androidx.compose.animation.core.animateFloatAsState(targetX, spring(0.7f, 900f), label = "x")
    val y by androidx.compose.animation.core.animateFloatAsState(targetY, spring(0.7f, 900f), label = "y")

    // systemBarsPadding keeps containerSize, and so every corner, inside the system bars.
    androidx.compose.foundation.layout.Box(
        Modifier.fillMaxSize().systemBarsPadding().onSizeChanged { containerSize = it },
    ) {
        // onSizeChanged comes before offset and graphicsLayer, so the measured size ignores the
        // move and rotation.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .align(Alignment.TopStart) // fixed anchor; the offset below positions it
                .onSizeChanged { bannerSize = it }
                .offset { IntOffset(x.roundToInt(), y.roundToInt()) }
                .graphicsLayer { rotationZ = if (editing) rot else 0f }
                .pointerInput(Unit) {
                    // Keyed on Unit, so this detector is not restarted on recomposition; dragging
                    // starts only after a long press.
                    detectDragGesturesAfterLongPress(
                        onDragStart = { editing = true },
                        onDragEnd = {
                            // Drop: snap to the nearest corner relative to where it's resting.
                            val base = anchor.center(containerSize, bannerSize, inset)
                            val dropped = Offset(base.x + dragX, base.y + dragY)
                            anchor = BannerAnchor.nearest(dropped, containerSize, bannerSize, inset)
                            dragX = 0f; dragY = 0f; editing = false
                            PelmetraEnv.prefs.edit().putString("bannerAnchor", anchor.name).apply()
                        },
                        onDrag = { change, drag ->
                            change.consume()
                            dragX += drag.x
                            dragY += drag.y
                        },
                    )
                },
        ) {
            // In edit mode a tap leaves edit mode; otherwise it runs the icon's action.
            BannerIcon(Icons.Filled.Science, "Pelmetra", editing) { if (editing) editing = false else onOpenPanel() }
            BannerIcon(Icons.Filled.Mic, "Record", editing) { if (editing) editing = false else onRecord() }
        }
    }
}

/**
 * Each icon has its own tap detector, restarted when editing changes.
 */
@Composable
private fun BannerIcon(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, editing: Boolean, onTap: () -> Unit) {
    androidx.compose.foundation.layout.Box(
        Modifier
            .pointerInput(editing) { detectTap({ onTap() }) }
            .clip(CircleShape)
            .padding(8.dp),
    ) {
        // An 18 dp icon plus 8 dp padding per side gives a 34 dp circular target.
        Icon(icon, contentDescription = label, tint = Color.White, modifier = Modifier.size(18.dp))
    }
}

// Small suspend helper to attach a tap handler on top of the draggable banner.
private suspend fun androidx.compose.ui.input.pointer.PointerInputScope.detectTap(onTap: () -> Unit) {
    // The tap position is dropped so callers pass a no-argument lambda.
    detectTapGestures(onTap = { onTap() })
}
