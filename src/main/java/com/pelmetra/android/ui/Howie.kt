/*
 * Draws an animated mascot whose look follows agentCount through howieMoodFor, and lets the user
 * tap it to hop and drag sideways to spin it around its vertical axis. HowieMascot keeps all
 * motion in remembered Compose state: bounce offset and velocity, spin angle and velocity, and two
 * flags whose changes start or end frame-driven LaunchedEffect loops. Gesture handlers only set
 * velocities or flags. The loops integrate motion each frame, and the Canvas applies the results
 * through graphicsLayer. Drawing goes through private DrawScope helpers that size every shape as a
 * fraction of s, the smaller canvas side, and pick the front or back view from the normalized spin
 * angle.
 */
package com.pelmetra.android.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Top and bottom stops of the body gradient, picked by bodyColors when the mood reports happy.
 */
private val HappyTop = Color(0xFFFFD185)
private val HappyBottom = Color(0xFFFA8F4D)

/**
 * Gradient pair used by bodyColors for every mood that does not report happy.
 */
private val SadTop = Color(0xFFD6DBF7)
private val SadBottom = Color(0xFFA3B0E6)

/**
 * Zero and negative counts both give STARVING, exactly one gives WORRIED, and two or more give
 * FED; for example -3 gives STARVING and 5 gives FED.
 */
fun howieMoodFor(agentCount: Int): HowieMood = when {
    agentCount <= 0 -> HowieMood.STARVING
    agentCount == 1 -> HowieMood.WORRIED
    else -> HowieMood.FED
}

@Composable
fun HowieMascot(
    agentCount: Int,
    modifier: Modifier = Modifier,
    sizeDp: Int = 120,
) {
    val mood = howieMoodFor(agentCount)

    val density = LocalDensity.current
    // One transition drives both idle animations, so they run for as long as the composable stays
    // on screen.
    val breathe = rememberInfiniteTransition(label = "howie-idle")
    // Goes from 0 to 1 over 1200 ms and then reverses, so one full in-and-out cycle takes 2400 ms.
    val breath by breathe.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "breath",
    )
    // The start and end values are both 1, so only the keyframes move it: it holds 1 until 3800
    // ms, drops to 0.12 at 3950, is open again at 4100 and holds until the 4200 ms cycle restarts,
    // giving one 300 ms blink per cycle.
    val blink by breathe.animateFloat(
        initialValue = 1f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                durationMillis = 4200
                1f at 0
                1f at 3800
                0.12f at 3950
                1f at 4100
            },
        ),
        label = "blink",
    )

    // Offset in px used as translationY: 0 is the resting spot and negative values are above it.
    val bouncePx = remember { mutableFloatStateOf(0f) }
    // Velocity in px per second, where negative means upward.
    val bounceVel = remember { mutableFloatStateOf(0f) }
    val isBouncing = remember { mutableStateOf(false) }

    // Converting from dp keeps the hop the same size on every density. From rest, the peak is 620²
    // / (2 × 2400) ≈ 80 dp, which stays under the 120 dp maxRise.
    val tapImpulse = with(density) { 620.dp.toPx() }
    val gravity = with(density) { 2400.dp.toPx() }
    val maxRise = with(density) { 120.dp.toPx() }

    // Keyed on the flag, so the effect starts when a tap sets it true. A tap during a hop does not
    // restart it, because the key is unchanged; the running loop simply uses the new velocity.
    LaunchedEffect(isBouncing.value) {
        if (!isBouncing.value) return@LaunchedEffect
        // Reads a first frame time as the baseline, so the first dt measures a real frame gap.
        var last = withFrameNanos { it }
        while (isBouncing.value) {
            val now = withFrameNanos { it }
            // Caps dt at 0.05 s, so a 200 ms stall advances the physics by only 50 ms instead of
            // one large jump.
            val dt = ((now - last) / 1_000_000_000f).coerceAtMost(0.05f)
            last = now
            // Updates velocity before position, so gravity already affects this frame's movement.
            bounceVel.floatValue += gravity * dt
            bouncePx.floatValue += bounceVel.floatValue * dt
            // Landing needs both conditions: at or below the ground and moving down. Snapping to 0
            // removes the overshoot below ground, and clearing the flag ends the loop so the next
            // tap can relaunch it.
            if (bouncePx.floatValue >= 0f && bounceVel.floatValue >= 0f) {
                bouncePx.floatValue = 0f
                bounceVel.floatValue = 0f
                isBouncing.value = false
            }
        }
    }

    // Adds the impulse to the current velocity, so a tap while falling first cancels some of the
    // downward speed. Tapping again at the 80 dp peak leaves a budget of 40 dp, which caps the
    // upward speed at sqrt(2 × 2400 × 40) ≈ 438 dp/s.
    fun tap() {
        bounceVel.floatValue -= tapImpulse
        // Cap the upward speed so the jump never rises above maxRise.
        val alreadyRisen = -bouncePx.floatValue
        // Clamping at 0 keeps the sqrt argument valid. Once the hop is at or above maxRise,
        // maxUpVel is 0 and any upward velocity is removed.
        val budget = (maxRise - alreadyRisen).coerceAtLeast(0f)
        // From v² = 2·g·h, this is the launch speed that rises exactly budget before gravity stops
        // it.
        val maxUpVel = sqrt(2f * gravity * budget)
        if (bounceVel.floatValue < -maxUpVel) bounceVel.floatValue = -maxUpVel
        isBouncing.value = true
    }

    // Cumulative angle in degrees with no wrapping, used directly as rotationY; spinVel is in
    // degrees per second.
    val spinDeg = remember { mutableFloatStateOf(0f) }
    val spinVel = remember { mutableFloatStateOf(0f) }
    val isSpinning = remember { mutableStateOf(false) }

    // Runs after a drag ends: the figure coasts with friction and then settles onto a face.
    LaunchedEffect(isSpinning.value) {
        if (!isSpinning.value) return@LaunchedEffect
        var last = withFrameNanos { it }
        while (isSpinning.value) {
            val now = withFrameNanos { it }
            val dt = ((now - last) / 1_000_000_000f).coerceAtMost(0.05f)
            last = now

            spinDeg.floatValue += spinVel.floatValue * dt
            // Multiplies the velocity by 0.94 for every 1/60 s, so the decay does not depend on
            // frame rate. At 30 fps, dt = 1/30 gives 0.94² ≈ 0.884 per frame.
            spinVel.floatValue *= 0.94f.pow(60f * dt)

            // Below 8 degrees per second, coasting stops and the settle animation takes over.
            if (abs(spinVel.floatValue) < 8f) {
                spinVel.floatValue = 0f
                // Settle on the nearest front or back face with an ease-out.
                val from = spinDeg.floatValue
                // Rounds to the nearest multiple of 180. For example, 250 gives 250/180 ≈ 1.39,
                // which rounds to 1, so the target is 180; -100 gives -0.56, which rounds to -1,
                // so the target is -180.
                val to = (from / 180f).roundToInt() * 180f
                if (from != to) {
                    // Starts from the outer frame's time, so the first step measures the gap since
                    // that frame.
                    var t = now
                    var acc = 0f
                    val duration = 220f
                    while (acc < duration) {
                        val n = withFrameNanos { it }
                        // Adds the elapsed milliseconds since the last frame.
                        acc += (n - t) / 1_000_000f
                        t = n
                        val p = (acc / duration).coerceIn(0f, 1f)
                        // Uses the ease-out curve 1 − (1 − p)². At p = 0.5 this gives 0.75, so
                        // most of the turn happens early.
                        val eased = 1f - (1f - p) * (1f - p)
                        spinDeg.floatValue = from + (to - from) * eased
                    }
                }
                // Setting the exact target removes leftover rounding from the eased loop and also
                // covers the from == to case. Clearing the flag ends the outer loop.
                spinDeg.floatValue = to
                isSpinning.value = false
            }
        }
    }

    // Kotlin's % keeps the sign of the dividend, so 360 is added before a second %. For example,
    // -100 becomes 260 and 450 becomes 90.
    val deg = ((spinDeg.floatValue % 360f) + 360f) % 360f
    // The back shows only strictly between 90 and 270 degrees; exactly 90 or 270 still draws the
    // front.
    val showBack = deg > 90f && deg < 270f
    // Maps drag pixels to degrees one to one.
    val degPerPx = 1f

    Box(
        modifier = modifier
            .size(sizeDp.dp)
            .pointerInput(Unit) { detectTapGestures(onTap = { tap() }) }
            .pointerInput(Unit) {
                // The tracker is given spinDeg as its x position, so the velocity it reports at
                // drag end is already in degrees per second and can go straight into spinVel.
                val tracker = VelocityTracker()
                // Drag start clears isSpinning, which stops any coast or settle loop so the finger
                // alone sets the angle. Drag end hands over the release velocity, and cancel
                // restarts the loop with whatever spinVel currently holds.
                detectHorizontalDragGestures(
                    onDragStart = {
                        isSpinning.value = false
                        tracker.resetTracking()
                    },
                    onDragEnd = {
                        spinVel.floatValue = tracker.calculateVelocity().x
                        isSpinning.value = true
                    },
                    onDragCancel = { isSpinning.value = true },
                    onHorizontalDrag = { change, dragAmount ->
                        spinDeg.floatValue += dragAmount * degPerPx
                        tracker.addPosition(change.uptimeMillis, Offset(spinDeg.floatValue, 0f))
                        change.consume()
                    },
                )
            },
    ) {
        // Applying rotation and hop in graphicsLayer moves the whole drawing as one layer.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    rotationY = spinDeg.floatValue
                    // cameraDistance is measured in pixels, so scaling it by density keeps the
                    // same perspective during the Y rotation on every screen.
                    cameraDistance = 12f * this.density
                    translationY = bouncePx.floatValue
                },
        ) {
            // Basing every shape on the smaller side keeps the figure inside a box that is not
            // square.
            val s = min(this.size.width, this.size.height)
            // At breath = 1, sx is 0.98 and sy is 1.04. The pivot is the bottom center, so the
            // base stays put while the body stretches upward.
            val sx = 1f - breath * 0.02f
            val sy = 1f + breath * 0.04f
            val pivot = Offset(this.size.width / 2f, this.size.height)
            scale(sx, sy, pivot = pivot) {
                if (showBack) {
                    drawHowieBack(s, mood)
                } else {
                    drawHowieFront(s, mood, blink)
                }
            }
        }
    }
}

/**
 * Center of the draw area; every helper places its shapes relative to this point.
 */
private inline val DrawScope.cx: Float get() = size.width / 2f
private inline val DrawScope.cy: Float get() = size.height / 2f

private fun DrawScope.bodyColors(mood: HowieMood): Pair<Color, Color> =
    if (mood.isHappy()) HappyTop to HappyBottom else SadTop to SadBottom

/**
 * Draws back to front: shadow, arms, body, then the face on top. The arms come before the body, so
 * the body covers their inner ends.
 */
private fun DrawScope.drawHowieFront(s: Float, mood: HowieMood, blink: Float) {
    val (top, bottom) = bodyColors(mood)
    val happy = mood.isHappy()
    val worried = mood == HowieMood.WORRIED

    groundShadow(s)

    arm(s, bottom, left = true, raised = happy)
    arm(s, bottom, left = false, raised = happy)

    bodyBlob(s, top, bottom, happy)

    cheekFront(s, happy, -0.16f * s)
    cheekFront(s, happy, 0.16f * s)

    // Happy eyes sit slightly wider apart and 0.03s higher than the other eyes.
    val eyeDx = (if (happy) 0.115f else 0.100f) * s
    val eyeDy = if (happy) -0.03f * s else 0f
    eye(s, happy, blink, Offset(cx - eyeDx, cy + eyeDy))
    eye(s, happy, blink, Offset(cx + eyeDx, cy + eyeDy))

    brows(s, happy, worried)
    mouth(s, happy)
    moodCue(s, happy, worried)
}

/**
 * The shadow is centered 0.44s below center, just under the body's lower edge at cy + 0.38s.
 */
private fun DrawScope.groundShadow(s: Float) {
    val w = 0.52f * s
    val h = 0.09f * s
    drawOval(
        color = Color.Black.copy(alpha = 0.12f),
        topLeft = Offset(cx - w / 2f, cy + 0.44f * s - h / 2f),
        size = Size(w, h),
    )
}

/**
 * The body is 0.80s by 0.76s and centered. A corner radius of 0.40s is half the width, so the left
 * and right sides are fully rounded. The gradient spans exactly the body height.
 */
private fun DrawScope.bodyBlob(s: Float, top: Color, bottom: Color, happy: Boolean) {
    val w = 0.80f * s
    val h = 0.76f * s
    val rect = Offset(cx - w / 2f, cy - h / 2f)
    val gradient = Brush.verticalGradient(
        colors = listOf(top, bottom),
        startY = rect.y,
        endY = rect.y + h,
    )
    val corner = CornerRadius(0.40f * s, 0.40f * s)
    drawRoundRect(gradient, topLeft = rect, size = Size(w, h), cornerRadius = corner)
    // Thin translucent outline with the same shape as the body.
    drawRoundRect(
        color = Color.White.copy(alpha = 0.45f),
        topLeft = rect,
        size = Size(w, h),
        cornerRadius = CornerRadius(0.40f * s, 0.40f * s),
        style = Stroke(width = 0.02f * s),
    )
    // Subtracting half of the 0.30s × 0.15s size from the position centers this highlight at (cx −
    // 0.12s, cy − 0.22s).
    drawOval(
        color = Color.White.copy(alpha = 0.28f),
        topLeft = Offset(cx - 0.12f * s - 0.15f * s, cy - 0.22f * s - 0.075f * s),
        size = Size(0.30f * s, 0.15f * s),
    )
}

/**
 * Each arm hangs down from a shoulder pivot 0.38s to the side of center. dir mirrors both the side
 * and the angle: raised arms get ±32° and lowered ones ∓14°.
 */
private fun DrawScope.arm(s: Float, color: Color, left: Boolean, raised: Boolean) {
    val dir = if (left) -1f else 1f
    val angle = if (raised) 32f * dir else -14f * dir
    val armW = 0.07f * s
    val armH = 0.20f * s
    val pivotX = cx + (if (left) -1f else 1f) * 0.38f * s
    val pivotY = cy + 0.04f * s
    rotate(degrees = angle, pivot = Offset(pivotX, pivotY)) {
        drawRoundRect(
            color = color,
            topLeft = Offset(pivotX - armW / 2f, pivotY),
            size = Size(armW, armH),
            cornerRadius = CornerRadius(armW / 2f, armW / 2f),
        )
    }
}

/**
 * Draws a circle 0.13s across, centered dx from center and 0.06s below it; it is more opaque when
 * happy.
 */
private fun DrawScope.cheekFront(s: Float, happy: Boolean, dx: Float) {
    val r = 0.13f * s
    drawOval(
        color = Color(0xFFFF6E94).copy(alpha = if (happy) 0.38f else 0.26f),
        topLeft = Offset(cx + dx - r / 2f, cy + 0.06f * s - r / 2f),
        size = Size(r, r),
    )
}

/**
 * Both branches scale the eye height by blink around a fixed center, so the eye closes toward its
 * middle.
 */
private fun DrawScope.eye(s: Float, happy: Boolean, blink: Float, c: Offset) {
    if (happy) {
        val w = 0.095f * s
        val full = 0.13f * s
        val h = full * blink
        drawRoundRect(
            color = Color.Black.copy(alpha = 0.82f),
            topLeft = Offset(c.x - w / 2f, c.y - h / 2f),
            size = Size(w, h),
            cornerRadius = CornerRadius(w / 2f, w / 2f),
        )
        // The catch light keeps a fixed size and is not scaled by blink.
        val hl = 0.035f * s
        drawOval(
            color = Color.White,
            topLeft = Offset(c.x + 0.02f * s - hl / 2f, c.y - 0.03f * s - hl / 2f),
            size = Size(hl, hl),
        )
        return
    }

    // The non-happy eye is a larger oval whose radial gradient is shifted up and left of its
    // center.
    val w = 0.21f * s
    val full = 0.23f * s
    val h = full * blink
    drawOval(
        brush = Brush.radialGradient(
            colors = listOf(Color(0xFF333D57), Color.Black.copy(alpha = 0.88f)),
            center = Offset(c.x - 0.15f * w, c.y - 0.20f * h),
            radius = 0.13f * s,
        ),
        topLeft = Offset(c.x - w / 2f, c.y - h / 2f),
        size = Size(w, h),
    )
    // Hides the catch lights while blink is at or below 0.5, which is the deepest part of each
    // blink (down to 0.12).
    if (blink > 0.5f) {
        val pw = 0.075f * s
        drawOval(
            color = Color.White,
            topLeft = Offset(c.x - 0.035f * s - pw / 2f, c.y - 0.055f * s - pw / 2f),
            size = Size(pw, pw),
        )
        val sw = 0.042f * s
        drawOval(
            color = Color.White.copy(alpha = 0.92f),
            topLeft = Offset(c.x + 0.045f * s - sw / 2f, c.y + 0.045f * s - sw / 2f),
            size = Size(sw, sw),
        )
    }
}

private fun DrawScope.brows(s: Float, happy: Boolean, worried: Boolean) {
    // Quad is split into offset, height, alpha and tilt. worried is checked first; the remaining
    // case puts the brows higher (-0.28s) and tilts them more steeply.
    val (dx, y, alpha, tilt) = when {
        worried -> Quad(0.110f * s, -0.19f * s, 0.55f, 15f)
        happy -> Quad(0.110f * s, -0.17f * s, 0.70f, 6f)
        else -> Quad(0.095f * s, -0.28f * s, 0.45f, 16f)
    }
    val color = Color.Black.copy(alpha = alpha)
    val bw = if (happy) 0.11f * s else 0.095f * s
    // The left brow uses the negated tilt, so the pair mirrors.
    brow(s, Offset(cx - dx, cy + y), bw, color, tilt = -tilt)
    brow(s, Offset(cx + dx, cy + y), bw, color, tilt = tilt)
}

private fun DrawScope.brow(
    s: Float,
    c: Offset,
    w: Float,
    color: Color,
    tilt: Float,
) {
    // Draws a bar 0.021s thick centered vertically on c and rotated about its own center.
    rotate(degrees = tilt, pivot = c) {
        drawRoundRect(
            color = color,
            topLeft = Offset(c.x - w / 2f, c.y - 0.011f * s),
            size = Size(w, 0.021f * s),
            cornerRadius = CornerRadius(0.011f * s, 0.011f * s),
        )
    }
}

private fun DrawScope.mouth(s: Float, happy: Boolean) {
    val cyMouth = cy + 0.15f * s
    if (happy) {
        val w = 0.30f * s
        val openH = 0.20f * s
        val left = cx - w / 2f
        val top = cyMouth - openH / 2f

        // The path closes with a straight top edge over a curved bottom. A quadratic curve's
        // lowest point is halfway toward its control point: top + 0.75 × openH, which is cyMouth +
        // 0.05s.
        val smile = Path().apply {
            moveTo(left, top)
            quadraticBezierTo(cx, top + openH * 1.5f, left + w, top)
            close()
        }
        drawPath(smile, Color(0xFF571F1F))

        val tongueW = 0.16f * s
        val tongueH = 0.09f * s
        // The tongue runs from cyMouth down to cyMouth + 0.09s, below the mouth's deepest point,
        // so the clip trims it to the smile outline.
        clipPathScope(smile) {
            drawOval(
                color = Color(0xFFFF6E94).copy(alpha = 0.9f),
                topLeft = Offset(cx - tongueW / 2f, cyMouth + tongueH * 0.5f - tongueH / 2f),
                size = Size(tongueW, tongueH),
            )
        }
        return
    }

    val w = 0.16f * s
    val h = 0.075f * s
    val left = cx - w / 2f
    val top = cyMouth - h / 2f
    // Draws an open arch that peaks in the middle; it is stroked with round caps instead of
    // filled.
    val frown = Path().apply {
        moveTo(left, top + h)
        quadraticBezierTo(cx, top, left + w, top + h)
    }
    drawPath(
        path = frown,
        color = Color.Black.copy(alpha = 0.5f),
        style = Stroke(width = 0.03f * s, cap = StrokeCap.Round),
    )
}

/**
 * worried is tested before happy, so a worried mood always gets the tear in the upper right.
 */
private fun DrawScope.moodCue(s: Float, happy: Boolean, worried: Boolean) {
    when {
        worried -> {
            val c = Offset(cx + 0.30f * s, cy - 0.26f * s)
            drawTear(c, 0.075f * s, 0.12f * s, Color(0xFFBBD9FF), Color(0xFF4D9EF2))
        }
        happy -> {
            val c = Offset(cx + 0.34f * s, cy - 0.30f * s)
            sparkle(c, 0.07f * s)
        }
        else -> {
            val c = Offset(cx - 0.18f * s, cy + 0.20f * s)
            drawTear(c, 0.075f * s, 0.12f * s, Color(0xFF9ED4FF), Color(0xFF4D9EF2))
        }
    }
}

/**
 * Draws a four-point star. Each curve runs from tip to tip through a control point 0.18r
 * diagonally from center, which pulls the edges inward.
 */
private fun DrawScope.sparkle(c: Offset, r: Float) {
    val p = Path().apply {
        moveTo(c.x, c.y - r)
        quadraticBezierTo(c.x + r * 0.18f, c.y - r * 0.18f, c.x + r, c.y)
        quadraticBezierTo(c.x + r * 0.18f, c.y + r * 0.18f, c.x, c.y + r)
        quadraticBezierTo(c.x - r * 0.18f, c.y + r * 0.18f, c.x - r, c.y)
        quadraticBezierTo(c.x - r * 0.18f, c.y - r * 0.18f, c.x, c.y - r)
        close()
    }
    drawPath(p, Color(0xFFFFE7A3))
}

private fun DrawScope.drawTear(
    c: Offset,
    w: Float,
    h: Float,
    top: Color,
    bottom: Color,
) {
    // The drop starts at its tip, c. Each side bulges to 0.45w at about 0.525h, and the curves
    // meet in a round end at c.y + h.
    val p = Path().apply {
        moveTo(c.x, c.y)
        quadraticBezierTo(c.x + w * 0.9f, c.y + h * 0.55f, c.x, c.y + h)
        quadraticBezierTo(c.x - w * 0.9f, c.y + h * 0.55f, c.x, c.y)
        close()
    }
    drawPath(p, Brush.verticalGradient(listOf(top, bottom), startY = c.y, endY = c.y + h))
    drawOval(
        color = Color.White.copy(alpha = 0.80f),
        topLeft = Offset(c.x - w * 0.28f, c.y + h * 0.45f),
        size = Size(w * 0.28f, w * 0.28f),
    )
}

/**
 * Draws the same shadow, arms and body outline as the front view, without a face.
 */
private fun DrawScope.drawHowieBack(s: Float, mood: HowieMood) {
    val (top, bottom) = bodyColors(mood)
    val happy = mood.isHappy()

    groundShadow(s)

    arm(s, bottom, left = true, raised = happy)
    arm(s, bottom, left = false, raised = happy)

    val w = 0.80f * s
    val h = 0.76f * s
    val rect = Offset(cx - w / 2f, cy - h / 2f)
    drawRoundRect(
        brush = Brush.verticalGradient(listOf(top, bottom), startY = rect.y, endY = rect.y + h),
        topLeft = rect,
        size = Size(w, h),
        cornerRadius = CornerRadius(0.40f * s, 0.40f * s),
    )
    drawRoundRect(
        color = Color.White.copy(alpha = 0.45f),
        topLeft = rect,
        size = Size(w, h),
        cornerRadius = CornerRadius(0.40f * s, 0.40f * s),
        style = Stroke(width = 0.02f * s),
    )
    drawRoundRect(
        color = Color.Black.copy(alpha = 0.07f),
        topLeft = Offset(cx - 0.009f * s, cy - 0.04f * s - 0.17f * s),
        size = Size(0.018f * s, 0.34f * s),
        cornerRadius = CornerRadius(0.009f * s, 0.009f * s),
    )
    // The pivot sits 0.35s above center, just inside the body's top edge at cy − 0.38s.
    val tailPivot = Offset(cx + 0.02f * s, cy - 0.35f * s)
    rotate(degrees = 20f, pivot = tailPivot) {
        drawRoundRect(
            color = top,
            topLeft = Offset(tailPivot.x - 0.03f * s, tailPivot.y - 0.065f * s),
            size = Size(0.06f * s, 0.13f * s),
            cornerRadius = CornerRadius(0.03f * s, 0.03f * s),
        )
    }

    val bd = 0.26f * s
    val baseY = cy + 0.21f * s
    drawOval(
        color = bottom,
        topLeft = Offset(cx - bd, baseY - bd / 2f),
        size = Size(bd, bd),
    )
    drawOval(
        color = bottom,
        topLeft = Offset(cx, baseY - bd / 2f),
        size = Size(bd, bd),
    )
    // Dark line along the seam where the two circles meet.
    drawRoundRect(
        color = Color.Black.copy(alpha = 0.12f),
        topLeft = Offset(cx - 0.01f * s, baseY - 0.09f * s),
        size = Size(0.02f * s, 0.18f * s),
        cornerRadius = CornerRadius(0.01f * s, 0.01f * s),
    )
}

/**
 * save and restore limit the clip to block. Without restore, every later draw on this canvas would
 * stay clipped to path.
 */
private inline fun DrawScope.clipPathScope(path: Path, block: DrawScope.() -> Unit) {
    drawContext.canvas.save()
    drawContext.canvas.clipPath(path)
    this.block()
    drawContext.canvas.restore()
}
