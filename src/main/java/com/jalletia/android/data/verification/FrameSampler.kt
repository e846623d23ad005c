/*
 * Pulls up to 24 evenly spaced frames from a video, shrinks each so its longer side is at most 768
 * pixels, and saves them as JPEGs in the output directory. It returns the names written, in order,
 * and skips frames it cannot read.
 */
package com.jalletia.android.data.verification

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File
import java.io.FileOutputStream

object FrameSampler {
    private const val MAX_FRAMES = 24
    private const val MAX_DIMENSION = 768
    private const val JPEG_QUALITY = 60

    fun sample(video: File, outDir: File): List<String> {
        outDir.mkdirs()
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(video.absolutePath)
            // Without a numeric duration no frames are sampled, and the finally block still
            // releases the retriever.
            val durationMs = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?: return emptyList()

            val durationUs = durationMs * 1000L
            // A 12 000 ms video gives 500 000 µs slices, so frame 0 is sought near 250 000 µs.
            val slice = durationUs / MAX_FRAMES
            val written = mutableListOf<String>()

            for (i in 0 until MAX_FRAMES) {
                // Take the frame nearest the middle of each equal slice of the video.
                val timeUs = i * slice + slice / 2
                val raw = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    ?: continue
                val scaled = downscale(raw)
                val name = "frame_%02d.jpg".format(i)
                FileOutputStream(File(outDir, name)).use { stream ->
                    scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)
                }
                // Recycle the raw frame only if downscale made a new bitmap, since otherwise it is
                // the one just saved.
                if (scaled !== raw) raw.recycle()
                written += name
            }
            return written
        } finally {
            retriever.release()
        }
    }

    private fun downscale(src: Bitmap): Bitmap {
        val longer = maxOf(src.width, src.height)
        if (longer <= MAX_DIMENSION) return src
        // A 1920×1080 frame scales by 0.4 to 768×432.
        val scale = MAX_DIMENSION.toFloat() / longer
        val w = (src.width * scale).toInt().coerceAtLeast(1)
        val h = (src.height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, w, h, true)
    }
}
