/*
 * Shows one side of the filter configuration, allowed or blocked, built from FilterConfigStore's
 * current set and narrowed by a search query. Row actions write back through
 * FilterConfigStore.update. A looping effect settles due edits every second while the page is
 * composed, so a queued change turns into a plain row in place. Rows with a pending time show when
 * the change lands and offer only a cancel icon. Other rows can be moved to the opposite list or
 * removed.
 */
package com.jalletia.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.jalletia.android.filter.FilterBlockSet
import com.jalletia.android.filter.FilterConfigStore
import com.jalletia.android.filter.FilterHistory
import com.jalletia.android.filter.FilterPendingEdit
import com.jalletia.android.ui.noRippleClickable
import com.jalletia.android.ui.theme.Paper
import kotlinx.coroutines.delay

/**
 * The allowed or the blocked sites: add, search, remove, or move a site to the other list.
 * Loosening edits wait behind the lock delay and show as pending until they land.
 */
@Composable
fun FilterListScreen(allowed: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    // Load finishes before the loop starts. The loop ends only when the effect is cancelled as the
    // page leaves composition.
    LaunchedEffect(Unit) {
        FilterConfigStore.load(context)
        // Queued edits land while the page is open.
        while (true) {
            FilterConfigStore.settleDueEdits()
            delay(1_000)
        }
    }
    val set by FilterConfigStore.set.collectAsStateWithLifecycle()
    val search = remember { mutableStateOf("") }
    val typed = remember { mutableStateOf("") }
    // The list is rebuilt only when the set or the side changes; the search filter below runs on
    // every recomposition.
    val items = remember(set, allowed) { listItems(set, allowed) }
    // The query is trimmed and lowercased. A blank query keeps every row; otherwise a row stays
    // when its label contains the query, e.g. " news " keeps news.example.org.
    val query = search.value.trim().lowercase()
    val shown = items.filter { query.isEmpty() || query in it.label }

    HabitEditorPage(title = if (allowed) "Allowed sites" else "Blocked sites", onBack = onBack) {
        Tile { FilterListTileContent(if (allowed) Paper.phoneSage else Paper.offRose, allowed, typed) }
        Tile(FilterListSearchRow(search))
        Tile {
            // This tells an empty side apart from a search that filters out every row.
            if (shown.isEmpty()) Caption(if (items.isEmpty()) "No sites yet" else "No site matches", Paper.soft)
            shown.forEach { item ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        if (item.mono) Mono(item.label) else Text(item.label, color = Paper.ink)
                        // pendingAt holds the time the change lands, written after the row's verb
                        // through FilterHistory.stamp, e.g. "Allowed from" followed by the stamp.
                        item.pendingAt?.let { Caption("${item.pendingVerb} ${FilterHistory.stamp(it)}", Paper.stepsClay) }
                    }
                    // A pending row gets no move action; its only control is the cancel icon.
                    if (item.pendingAt == null) {
                        Text(
                            if (allowed) "Block" else "Allow",
                            modifier = Modifier.noRippleClickable {
                                FilterConfigStore.update { s ->
                                    if (allowed) s.moveToBlocked(item.label) else s.moveToAllowed(item.label)
                                }
                            },
                            color = Paper.accent,
                            fontSize = 14.sp,
                        )
                    }
                    // Runs the row's own apply: removal for an active row, cancellation for a
                    // pending one.
                    Icon(
                        item.icon,
                        item.iconDescription,
                        Modifier.size(20.dp).noRippleClickable { FilterConfigStore.update(item.apply) },
                        tint = Paper.soft,
                    )
                }
            }
        }
    }
}

/** The rows of one side; a queued allow or unblock shows with the time it lands. */
private fun listItems(set: FilterBlockSet, allowed: Boolean): List<FilterListItem> {
    // The blocked side lists customDomains. Only that side checks for a queued unblock, and a
    // domain with one shows as pending instead of removable.
    val active = (if (allowed) set.allowedDomains else set.customDomains).map { d ->
        val pending = if (allowed) null else set.pendingEdit(FilterPendingEdit.Kind.UNBLOCK_DOMAIN, d)
        if (pending != null) {
            pendingItem(d, pending.landsAt, "Unblocked from")
        } else {
            FilterListItem(
                id = d,
                label = d,
                mono = true,
                icon = Icons.Outlined.RemoveCircleOutline,
                iconDescription = "Remove $d",
                apply = { s -> if (allowed) s.removeAllowed(d) else s.removeBlocked(d) },
            )
        }
    }
    // Queued allows are not on the allowlist yet.
    val queued = if (!allowed) emptyList() else set.pendingEdits
        .filter { it.kind == FilterPendingEdit.Kind.ALLOW_DOMAIN && it.value !in set.allowedDomains }
        .map { pendingItem(it.value, it.landsAt, "Allowed from") }
    // Active and queued rows are merged and sorted by label. A domain already on the allowlist
    // never appears twice, because the filter above drops it from the queued rows.
    return (active + queued).sortedBy { it.label }
}

/**
 * Builds a row for a queued unblock or a queued allow. In both cases the cancel icon calls
 * cancelMoveToAllowed with the domain.
 */
private fun pendingItem(domain: String, landsAt: Long, verb: String) = FilterListItem(
    id = domain,
    label = domain,
    mono = true,
    pendingAt = landsAt,
    pendingVerb = verb,
    icon = Icons.Filled.Close,
    iconDescription = "Cancel change to $domain",
    // Withdrawing keeps the site where it was.
    apply = { s -> s.cancelMoveToAllowed(domain) },
)
