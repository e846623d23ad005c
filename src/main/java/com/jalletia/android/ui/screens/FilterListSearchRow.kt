/*
 * Builds a search row over a caller-owned string state: the field writes each keystroke into it
 * and the clear icon resets it, so any code reading the same state sees every change.
 */
package com.jalletia.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jalletia.android.ui.noRippleClickable
import com.jalletia.android.ui.theme.Paper

/** Search field row; the clear icon only shows while there is text to clear. */
internal fun FilterListSearchRow(search: MutableState<String>): @Composable ColumnScope.() -> Unit = {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description leaves this icon unlabelled for accessibility, while the tappable
        // clear icon below carries a label.
        Icon(Icons.Filled.Search, null, Modifier.size(18.dp), tint = Paper.soft)
        // Weight 1f gives the field whatever width the icons and 10dp gaps leave, keeping the
        // clear icon at the row's end.
        PlainField(search.value, { search.value = it }, "Search sites", Modifier.weight(1f))
        if (search.value.isNotEmpty()) {
            // Setting the value to empty hides this icon on the next recomposition.
            Icon(
                Icons.Filled.Clear,
                "Clear search",
                Modifier.size(18.dp).noRippleClickable { search.value = "" },
                tint = Paper.faint,
            )
        }
    }
}
