/*
 * Shows whether the filter matches the chosen lists. Only while JalleTiaVpnService.running is true
 * and an enforced configuration exists does it also show that configuration's allowed and blocked
 * lists.
 */
package com.jalletia.android.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.jalletia.android.filter.FilterConfigStore
import com.jalletia.android.filter.JalleTiaVpnService

/** What the running filter applies, and whether that matches the chosen lists. */
@Composable
fun FilterEnforcedScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Loads the stored configuration once on entry. Because it is keyed on Unit, it does not rerun
    // on recomposition.
    LaunchedEffect(Unit) { FilterConfigStore.load(context) }
    val running = JalleTiaVpnService.running.collectAsState()
    val set by FilterConfigStore.set.collectAsStateWithLifecycle()
    val enforced by FilterConfigStore.enforced.collectAsStateWithLifecycle()
    // inSync reads the store directly, so it is recomputed only when the chosen set, the enforced
    // set or the running flag changes.
    val inSync = remember(set, enforced, running.value) { FilterConfigStore.inSync() }

    HabitEditorPage(title = "Enforced", onBack = onBack) {
        Tile(FilterEnforcedStatusTile(inSync, running))
        enforced?.takeIf { running.value }?.let { applied ->
            SectionCaption("ALLOWED")
            Tile(FilterEnforcedAllowedTile(applied))
            SectionCaption("BLOCKED")
            Tile(FilterEnforcedBlockedTile(applied))
        }
    }
}
