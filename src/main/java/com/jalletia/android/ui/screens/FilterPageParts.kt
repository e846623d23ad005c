package com.jalletia.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalletia.android.filter.FilterBlockSet
import com.jalletia.android.filter.FilterConfigStore
import com.jalletia.android.ui.theme.Paper

/** The corner shape of every filter tile. */
internal val TILE_SHAPE = RoundedCornerShape(12.dp)

/** Small capitals above a group of tiles. */
@Composable
internal fun SectionCaption(text: String) {
    Text(text, Modifier.fillMaxWidth(), color = Paper.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

/** A raised tile holding a column of rows. */
@Composable
internal fun Tile(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(Paper.raised, TILE_SHAPE).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
internal fun Caption(text: String, color: Color = Paper.soft, fontSize: TextUnit = 13.sp) {
    Text(text, color = color, fontSize = fontSize)
}

/** A domain, in monospace. */
@Composable
internal fun Mono(text: String) {
    Text(text, color = Paper.ink, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
}

/**
 * A bare one-line text field with its placeholder; [mono] types in monospace, [uri] asks for
 * the address keyboard, and the keyboard's Done runs [onAction].
 */
@Composable
internal fun PlainField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    mono: Boolean = false,
    uri: Boolean = false,
    onAction: () -> Unit = {},
) {
    val textStyle = TextStyle(
        color = Paper.ink,
        fontSize = 16.sp,
        fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
    )
    Box(modifier, contentAlignment = Alignment.CenterStart) {
        if (value.isEmpty()) Text(placeholder, style = textStyle.copy(color = Paper.faint))
        BasicTextField(
            value, onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = textStyle,
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (uri) KeyboardType.Uri else KeyboardType.Text,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { onAction() }),
            cursorBrush = SolidColor(Paper.ink),
        )
    }
}

/**
 * Adds the typed site(s) to the allowed or blocked list and clears the field. Text with no
 * dotted domain in it adds nothing and stays in the field.
 */
internal fun commit(typed: MutableState<String>, allow: Boolean) {
    val domains = FilterBlockSet.parseDomainList(typed.value)
    if (domains.isEmpty()) return
    FilterConfigStore.update { set ->
        domains.fold(set) { acc, d -> if (allow) acc.addAllowed(d) else acc.addBlocked(d) }
    }
    typed.value = ""
}
