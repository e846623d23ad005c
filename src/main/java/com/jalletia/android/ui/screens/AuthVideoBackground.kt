/*
 * Draws a muted, looping background video for the auth screens, or a flat gradient when the raw
 * resource cannot be found, with a darkening scrim on top. AuthVideoBackground resolves the
 * resource and picks video or gradient. LoopingVideo hosts a TextureView whose surface callbacks
 * create, resize and release a MediaPlayer, and centerCrop supplies the fill transform. The
 * lifecycle observer and the surface callbacks share the player holder and the resumed flag, so
 * pause and resume act on whichever player exists at that moment.
 */
package com.jalletia.android.ui.screens

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Full-bleed looping video behind the auth (sign in / sign up) screens.
 *
 * The video is played through a [TextureView] driven by a looping [MediaPlayer];
 * a [Matrix.setScale] transform crops it to fill the view (aspect fill). The
 * video source is read from `res/raw/plant_timelapse`; if that resource is
 * absent, a flat vertical gradient is drawn instead so the screen still renders.
 *
 * The video plays muted (volume 0f).
 */
@Composable
fun AuthVideoBackground(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // getIdentifier returns 0 when no resource matches; the lookup is remembered per context so it
    // is not repeated on every recomposition.
    val rawId = remember(context) {
        context.resources.getIdentifier("plant_timelapse", "raw", context.packageName)
    }
    Box(modifier = modifier.background(Color.Black), contentAlignment = Alignment.TopStart) {
        if (rawId != 0) {
            LoopingVideo(rawResId = rawId, modifier = Modifier.fillMaxSize())
        } else {
            // Asset missing → flat gradient.
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.verticalGradient(listOf(Color(0xFF0D2919), Color(0xFF051208)))
                )
            )
        }
        // Scrim so text stays legible over the video.
        Box(
            modifier = Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to Color.Black.copy(alpha = 0.62f),
                    0.42f to Color.Black.copy(alpha = 0.34f),
                    1f to Color.Black.copy(alpha = 0.74f),
                )
            )
        )
    }
}

/**
 * Loops [rawResId] as a muted background video, pausing on ON_PAUSE, resuming
 * on ON_RESUME and releasing the player when the surface or view goes away.
 * Crop-to-fill is done by a matrix transform on the TextureView once the
 * video's intrinsic size is known.
 */
@Composable
private fun LoopingVideo(rawResId: Int, modifier: Modifier = Modifier) {
    val lifecycle = LocalLifecycleOwner.current
    // Holds the active player so lifecycle/release can pause + release it.
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    // Starts true so a surface that arrives before any lifecycle event plays at once; after
    // ON_PAUSE it is false, so a player created while paused waits for the next ON_RESUME.
    val resumed = remember { mutableStateOf(true) }

    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    resumed.value = true
                    // runCatching keeps a start or pause on a player in an unsuitable state from
                    // throwing inside the observer.
                    player.value?.let { runCatching { it.start() } }
                }
                Lifecycle.Event.ON_PAUSE -> {
                    resumed.value = false
                    player.value?.let { runCatching { it.pause() } }
                }
                else -> {}
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the old one is
        // removed.
        onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            val view = TextureView(ctx)
            view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                    // MediaPlayer.create() auto-prepares, so videoWidth/Height are
                    // available synchronously for the center-crop matrix.
                    val mp = runCatching { MediaPlayer.create(ctx, rawResId) }.getOrNull() ?: return
                    // Setup failures are swallowed, but the player is still stored below, so it is
                    // released later.
                    runCatching {
                        mp.setSurface(Surface(texture))
                        mp.isLooping = true
                        // Muted playback.
                        mp.setVolume(0f, 0f)
                        // width and height here are the surface size, not the video size.
                        centerCrop(view, mp.videoWidth, mp.videoHeight, width, height)
                        if (resumed.value) mp.start()
                    }
                    player.value = mp
                }

                override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
                    // Recomputes the crop from the player's own video size whenever the view is
                    // resized.
                    player.value?.let { centerCrop(view, it.videoWidth, it.videoHeight, width, height) }
                }

                override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                    player.value?.runCatching { release() }
                    player.value = null
                    // Returning true tells the TextureView to release the SurfaceTexture itself.
                    return true
                }

                override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
            }
            view
        },
        onRelease = {
            player.value?.runCatching { release() }
            player.value = null
        },
    )
}

/**
 * Scales the video so it FILLS the view (crop-to-fill / aspect-fill): take the
 * larger of the two axis ratios, then scale around the view center so the
 * overflow is centered.
 */
private fun centerCrop(view: TextureView, videoW: Int, videoH: Int, viewW: Int, viewH: Int) {
    // Returns when any size is zero or negative, which avoids dividing by zero and keeps the
    // previous transform.
    if (videoW <= 0 || videoH <= 0 || viewW <= 0 || viewH <= 0) return
    // For a 1920x1080 video in a 1080x1920 view the ratios are 0.5625 and about 1.778; the larger
    // wins, so the video covers both axes and the scaled size is about 3413x1920.
    val scale = maxOf(viewW.toFloat() / videoW, viewH.toFloat() / videoH)
    val matrix = Matrix()
    val scaledW = videoW * scale
    val scaledH = videoH * scale
    // TextureView already stretches the frame to the view bounds, so the factors are relative to
    // the view: about 3413/1080 ≈ 3.16 horizontally and 1 vertically, pivoting on the centre so
    // the overflow is trimmed equally on each side.
    matrix.setScale(scaledW / viewW, scaledH / viewH, viewW / 2f, viewH / 2f)
    view.setTransform(matrix)
}
