/*
 * Places a banner at one of eight anchor spots inside a container and snaps a point to the nearest
 * spot. center works out each anchor's banner centre from the container size, banner size and
 * inset. nearest measures the distance from the point to every such centre.
 */
package com.pelmetra.android.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlin.math.max

/**
 * Eight anchor positions for a banner.
 */
enum class BannerAnchor {
    TopLeading,
    TopCenter,
    TopTrailing,
    CenterLeading,
    Center,
    CenterTrailing,
    BottomLeading,
    BottomTrailing,
    ;

    /**
     * Banner centre a [BannerAnchor] maps to, in container coordinates.
     * Edge anchors keep the banner [inset] away from the container's edges.
     */
    fun center(container: IntSize, banner: IntSize, inset: Float): Offset {
        val halfW = banner.width / 2f
        val halfH = banner.height / 2f
        val leadingX = inset + halfW
        // Clamped so trailing never lies left of leading. In a 100-wide container with an 80-wide
        // banner and inset 16, leadingX is 56 and the raw trailing value is 44, so both become 56.
        // The same clamp keeps bottom at or below top.
        val trailingX = max(leadingX, container.width - inset - halfW)
        val topY = inset + halfH
        val bottomY = max(topY, container.height - inset - halfH)
        val midX = container.width / 2f
        val midY = container.height / 2f
        return when (this) {
            TopLeading -> Offset(leadingX, topY)
            TopCenter -> Offset(midX, topY)
            TopTrailing -> Offset(trailingX, topY)
            CenterLeading -> Offset(leadingX, midY)
            Center -> Offset(midX, midY)
            CenterTrailing -> Offset(trailingX, midY)
            BottomLeading -> Offset(leadingX, bottomY)
            BottomTrailing -> Offset(trailingX, bottomY)
        }
    }

    companion object {
        /**
         * The anchor whose [center] sits nearest [point].
         */
        fun nearest(
            point: Offset,
            container: IntSize,
            banner: IntSize,
            inset: Float,
        ): BannerAnchor {
            // Ties go to the first anchor in declaration order. entries always holds eight values,
            // so the TopTrailing fallback is not reached.
            return entries.minByOrNull { anchor ->
                (anchor.center(container, banner, inset) - point).getDistance()
            } ?: TopTrailing
        }
    }
}
