package com.jalletia.android.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.jalletia.android.ui.theme.Paper

/** Tile content telling whether the running filter matches the chosen lists. */
internal fun FilterEnforcedStatusTile(
    inSync: Boolean?,
    running: State<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    Text(
        if (!running.value) "The filter is off" else if (inSync == true) "In sync" else "Catching up\u2026",
        color = if (!running.value) Paper.offRose else if (inSync == true) Paper.phoneSage else Paper.stepsClay,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Caption(
        if (!running.value) {
            "Nothing is being filtered on this device."
        } else if (inSync == true) {
            "The running tunnel matches the lists you chose."
        } else {
            "The tunnel is picking up the edit you just made. This clears on its own."
        },
        Paper.soft,
    )
}
