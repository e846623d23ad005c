/*
 * Reusable Compose pieces for habit editor screens: a scrolling page shell with a back arrow and
 * title, a full-width capsule button, a single-line text field with a placeholder, and a check box
 * indicator. HabitEditorPage places the caller's content in a centered inner column, where the
 * other pieces are meant to sit 24dp apart. Colors come from Paper, and taps go through
 * noRippleClickable. Apart from the page's remembered scroll position, the caller owns every value
 * and callback.
 */
package com.jalletia.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalletia.android.ui.noRippleClickable
import com.jalletia.android.ui.theme.Paper

@Composable
fun HabitEditorPage(
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // The whole page scrolls, so content is measured with unbounded height, and a vertically
    // scrolling child without a fixed height would fail to lay out.
    Column(
        Modifier.fillMaxSize().background(Paper.paper).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The back arrow is the header's only tap target, and its 30dp size is the whole hit
            // area.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Back", Modifier.size(30.dp).noRippleClickable(onClick = onBack), tint = Paper.ink)
            Spacer(Modifier.width(4.dp))
            Text(title, color = Paper.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }
        // Padding stacks here: 20dp on each side, then 12dp on top and 24dp at the bottom.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 12.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            content()
        }
    }
}

@Composable
fun PrimaryCapsuleButton(title: String, color: Color, enabled: Boolean = true, onClick: () -> Unit) {
    // When disabled, the color drops to 40% alpha and the click is switched off through enabled.
    // The 27dp corner radius is half the 54dp height, which gives fully round ends.
    Box(
        Modifier.fillMaxWidth().height(54.dp)
            .background(if (enabled) color else color.copy(alpha = 0.4f), RoundedCornerShape(27.dp))
            .noRippleClickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(title, color = Paper.cream, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun EditorField(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    val textStyle = TextStyle(color = Paper.ink, fontSize = 17.sp)
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The placeholder shares the Box with the field and uses the same style, so it lines up
        // under the cursor and vanishes once the first character is typed.
        if (value.isEmpty()) Text(placeholder, style = textStyle.copy(color = Paper.faint))
        BasicTextField(
            value, onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = textStyle,
            singleLine = true,
            cursorBrush = SolidColor(Paper.ink)
        )
    }
}

@Composable
fun EditorCheckbox(isOn: Boolean, color: Color) {
    val shape = RoundedCornerShape(6.dp)
    // When on, the box is a filled square with a cream check; when off, it is a 1dp faint outline.
    // It has no click handler, so the caller must toggle isOn.
    val fill = if (isOn) Modifier.background(color, shape) else Modifier.border(1.dp, Paper.faint, shape)
    Box(Modifier.size(24.dp).then(fill), contentAlignment = Alignment.Center) {
        if (isOn) Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = Paper.cream)
    }
}
