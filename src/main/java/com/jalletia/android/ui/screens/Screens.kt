/*
 * Draws a full-screen column that centres a title above a subtitle, for screens whose content is
 * only these two lines of text.
 */
package com.jalletia.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** A simple placeholder screen showing a centred title and subtitle. */
@Composable
fun PlaceholderScreen(title: String, subtitle: String) {
    // fillMaxSize with Center arrangement puts the pair in the middle of the screen; the 24 dp
    // padding keeps long text off the edges.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = title, style = MaterialTheme.typography.headlineMedium)
        // Only the subtitle gets centred text alignment, so its wrapped lines stay centred too.
        Text(text = subtitle, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    }
}
