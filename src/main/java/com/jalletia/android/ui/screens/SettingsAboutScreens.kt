/*
 * Renders two full-screen pages: a settings page that edits two values held through
 * rememberSetting, and an about page that shows the installed app version. SettingsScreen reads
 * the grid column count and the hide-labels flag as delegated state, so each assignment goes back
 * through the setting holder and recomposes the rows that read it. Each group of controls is drawn
 * inside SettingsCard, and each column option is drawn by ColumnChoiceRow, which gets its text
 * from columnChoiceTitle and columnChoiceDetail. Both screens only call onBack from their Back
 * button and leave navigation to the caller.
 */
package com.jalletia.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.pm.PackageInfoCompat
import com.jalletia.android.ui.AppSettings
import com.jalletia.android.ui.BHHaptics
import com.jalletia.android.ui.bhClick
import com.jalletia.android.ui.bhClickable
import com.jalletia.android.ui.bhToggle
import com.jalletia.android.ui.rememberSetting
import com.jalletia.android.ui.theme.Paper

@Composable
fun SettingsScreen(
    onBack: () -> Unit
) {
    // Because of the by delegate, the assignment in onSelect writes through the setting holder
    // rather than to a local copy; 2 is the default passed with this key.
    var columns by rememberSetting(AppSettings.GRID_COLUMNS, AppSettings.DEFAULT_GRID_COLUMNS)
    // The stored value means hide, but the switch shows the opposite, so every read and write
    // below inverts it.
    var hideLabels by rememberSetting(AppSettings.HIDE_LABELS, AppSettings.DEFAULT_HIDE_LABELS)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Paper.paper)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        // The screen never navigates itself; bhClick wraps the caller's onBack, and the caller
        // decides what Back does.
        TextButton(onClick = bhClick(onClick = onBack)) { Text("Back", color = Paper.ink) }
        Text(
            "Settings",
            color = Paper.ink,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold
        )

        SettingsCard(
            title = "Habit display",
            subtitle = "How many habits sit side by side on the Habits page."
        ) {
            // The divider is drawn before every choice except the first, so n choices give n minus
            // 1 lines; for example, four choices give three dividers.
            AppSettings.COLUMN_CHOICES.forEachIndexed { index, count ->
                if (index > 0) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(Paper.ink.copy(alpha = 0.1f))
                    )
                }
                // Selection is compared by value, so if the stored count matches none of
                // COLUMN_CHOICES, no row shows a check. Tapping a row stores that count, and the
                // next composition moves the check to it.
                ColumnChoiceRow(
                    count = count,
                    selected = columns == count,
                    onSelect = { columns = count }
                )
            }
        }

        SettingsCard(
            title = "Habit labels",
            subtitle = "Show the habit name under each icon on the Habits page."
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    // The whole row toggles, as does the switch itself.
                    .bhClickable(BHHaptics.Feel.Select) { hideLabels = !hideLabels }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Show labels",
                    color = Paper.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                // checked is the inverse of the stored flag, and the callback inverts again:
                // switching on passes show = true, which stores hideLabels = false, so row taps
                // and switch taps stay in agreement.
                Switch(
                    checked = !hideLabels,
                    onCheckedChange = bhToggle { show -> hideLabels = !show },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Paper.cream,
                        checkedTrackColor = Paper.phoneSage,
                        checkedBorderColor = Paper.phoneSage,
                        uncheckedThumbColor = Paper.cream,
                        uncheckedTrackColor = Paper.faint,
                        uncheckedBorderColor = Paper.faint
                    )
                )
            }
        }
    }
}

@Composable
private fun SettingsCard(title: String, subtitle: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Paper.raised, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            title,
            color = Paper.ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            subtitle,
            color = Paper.soft,
            fontSize = 14.sp,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        content()
    }
}

@Composable
private fun ColumnChoiceRow(count: Int, selected: Boolean, onSelect: () -> Unit) {
    // The whole row is the tap target, with a selection haptic, and onSelect is the only action it
    // triggers.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .bhClickable(BHHaptics.Feel.Select, onClick = onSelect)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                columnChoiceTitle(count),
                color = Paper.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Only some counts have a detail line; for a null result the title stands alone and
            // the row is shorter.
            columnChoiceDetail(count)?.let { detail ->
                Text(
                    detail,
                    color = Paper.soft,
                    fontSize = 12.sp
                )
            }
        }
        // Only the icon and its tint show the selected state: a filled green check when selected,
        // a faint outlined circle otherwise.
        Icon(
            if (selected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
            contentDescription = null,
            tint = if (selected) Paper.sproutGreen else Paper.faint,
            modifier = Modifier.size(22.dp)
        )
    }
}

/**
 * Any count other than 1, 2 or 3 falls to else, so 4, and also 0 or 7, all read "Four per row".
 */
private fun columnChoiceTitle(count: Int): String = when (count) {
    1 -> "One per row"
    2 -> "Two per row"
    3 -> "Three per row"
    else -> "Four per row"
}

/**
 * Returning null tells ColumnChoiceRow to skip the second line; counts 3 and above get none.
 */
private fun columnChoiceDetail(count: Int): String? = when (count) {
    1 -> "A scrollable list, one big habit at a time."
    2 -> "The standard grid."
    else -> null
}

@Composable
fun AboutScreen(
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Read once from the installed package; falls back to "unknown" if the lookup fails.
    val version = remember {
        runCatching {
            // Flags 0 asks for no extra package details. The text joins versionName with the long
            // version code, for example "1.2 (12)"; a null versionName would print as "null" in
            // the template.
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            "${info.versionName} (${PackageInfoCompat.getLongVersionCode(info)})"
        }.getOrDefault("unknown")
    }
    // Unlike the settings page this column does not scroll, which holds only while its content
    // fits on the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Paper.paper)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        TextButton(onClick = bhClick(onClick = onBack)) { Text("Back", color = Paper.ink) }
        Text(
            "About",
            color = Paper.ink,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Paper.raised, RoundedCornerShape(16.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                "JalleTia for Android",
                color = Paper.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            // version is computed once when this screen enters composition and reused on
            // recomposition, so the package lookup does not repeat.
            Text(
                "Version $version",
                color = Paper.soft,
                fontSize = 14.sp
            )
            Text(
                "Put your money where your habits are.",
                color = Paper.soft,
                fontSize = 14.sp
            )
        }
    }
}
