/*
 * Draws one row: a leading add icon tinted with the accent color, a text field bound to the
 * caller's typed state, and an "Add" label shown only when the typed text normalizes to something
 * non-empty. The field's placeholder and the value passed to commit both depend on isAllow. The
 * field's last callback and the label's click both call the same commit with typed and isAllow.
 */
package com.jalletia.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalletia.android.filter.FilterBlockSet
import com.jalletia.android.ui.noRippleClickable

// Tile content with the input row for adding a site to the allow or block list.
@Composable
internal fun FilterListTileContent(
    accent: Color,
    isAllow: Boolean,
    typed: MutableState<String>,
) {
        // typed is the caller's MutableState, so edits and commits write through to it.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = {
                Icon(
                    imageVector = Icons.Outlined.AddCircle,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = accent,
                )
                PlainField(
                    typed.value,
                    { typed.value = it },
                    if (isAllow) "Add a site to allow…" else "Add a site to block…",
                    Modifier.weight(1f),
                    true,
                    true,
                    { commit(typed, isAllow) },
                )
                if (FilterBlockSet.normalize(typed.value).isNotEmpty()) {
                    // The label only appears while FilterBlockSet.normalize of the typed text is
                    // non-empty. Reading typed.value here makes Compose recompose on each edit, so
                    // the label comes and goes as the user types.
                    Text(
                        text = "Add",
                        color = accent,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier =
                            Modifier.noRippleClickable {
                                // This is the same commit call the field makes through its last
                                // callback, so tapping the label and using the field's own action
                                // behave the same.
                                commit(typed, isAllow)
                            },
                    )
                }
            },
        )
}
