/*
 * Wraps composable content in a full-size box padded by the safe-drawing window insets, keeping it
 * clear of system bars and cutouts.
 */
package com.jalletia.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Drawing-safe root: pads so nothing draws under the status bar / notch / display cutout.
 */
@Composable
fun SafeAreaPage(content: @Composable () -> Unit) {
    // Filling the size before padding means the box spans the whole window while its content is
    // inset.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}
