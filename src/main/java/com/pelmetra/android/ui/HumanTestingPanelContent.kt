/*
 * Draws a testing panel: a mascot, a row of tab buttons, then a lazy list whose rows and data
 * source depend on the selected tab, ending in a status footer. The caller owns all the state and
 * passes it in as Compose State holders, so reading `.value` here makes the panel recompose when
 * that state changes. The panel writes back only to `tab`, `detailItem` and `detailSource`. Every
 * row action goes to `TestingViewModel`, and `tabSegments` and `HumanTestingFooter` are private
 * helpers called from `invoke`.
 */
package com.pelmetra.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelmetra.android.model.Testable
import com.pelmetra.android.model.TestableFolder
import com.pelmetra.android.vm.TestableItem
import com.pelmetra.android.vm.TestingViewModel

/**
 * Implements the composable function type `(PaddingValues) -> Unit`, so an instance can be passed
 * directly wherever a padded content lambda is expected.
 */
class HumanTestingPanelContent(
    private val humanItems: State<List<TestableItem>>,
    private val committing: State<Set<String>>,
    private val viewModel: TestingViewModel,
    private val agent: State<List<Testable>>,
    private val queue: State<List<Testable>>,
    private val done: State<List<Testable>>,
    private val isRefreshing: State<Boolean>,
    private val online: State<Boolean>,
    private val loadError: State<String?>,
    private val tab: MutableState<Tab>,
    private val detailItem: MutableState<TestableItem?>,
    private val detailSource: MutableState<TestableFolder?>,
) : @Composable (PaddingValues) -> Unit {

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke(p: PaddingValues) = Column(Modifier.padding(p).fillMaxSize()) {
        Box(Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.Center) {
            // The mascot gets only the number of agent testables, not the list itself.
            HowieMascot(agentCount = agent.value.size)
        }
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            tabSegments(tab)
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // The HUMAN tab has its own list of `TestableItem` rows with pass, fail and committing
            // state. Every other tab shows plain `Testable` rows.
            if (tab.value == Tab.HUMAN) {
                val items = humanItems.value
                // Rows are keyed by `stableId` so each row keeps its identity when items reorder.
                // LazyColumn throws if two items in this list share a key.
                items(items.size, key = { items[it].stableId }) { i ->
                    val item = items[i]
                    // The quick pass and fail buttons submit a verdict with an empty string and an
                    // empty list. Opening a row records HUMAN as the source next to the item.
                    HumanRow(
                        item = item,
                        isCommitting = item.stableId in committing.value,
                        onOpen = {
                            detailSource.value = TestableFolder.HUMAN
                            detailItem.value = item
                        },
                        onPass = { viewModel.submitVerdictDetached(item, TestableFolder.HUMAN, true, "", emptyList()) },
                        onFail = { viewModel.submitVerdictDetached(item, TestableFolder.HUMAN, false, "", emptyList()) },
                        onMove = { to -> viewModel.moveHumanItem(item, to) },
                        onDelete = { viewModel.deleteHumanItem(item) },
                    )
                }
            } else {
                // Tab's entries are exactly HUMAN, AGENT, QUEUE and DONE, since the footer's
                // `when` compiles without `else`. Here `else` can only match HUMAN, which the
                // branch above already handles, so it exists only to make the expression
                // exhaustive.
                val list = when (tab.value) {
                    Tab.AGENT -> agent.value
                    Tab.QUEUE -> queue.value
                    Tab.DONE -> done.value
                    else -> emptyList()
                }
                // Keys come from `id`, so ids must be unique within the selected list.
                items(list.size, key = { list[it].id }) { i ->
                    val testable = list[i]
                    // The tab's folder is passed to move and delete so the view model knows which
                    // folder the testable comes from. It is also stored as `detailSource` when a
                    // row is opened.
                    val folder = tab.value.folder
                    TestableRow(
                        testable = testable,
                        folder = folder,
                        onOpen = {
                            detailSource.value = folder
                            detailItem.value = viewModel.displayItem(testable)
                        },
                        onMove = { to -> viewModel.moveTestable(testable, folder, to) },
                        onDelete = { viewModel.deleteTestable(testable, folder) },
                    )
                }
            }
            // The footer is added as the last lazy item, so it scrolls with the rows instead of
            // staying pinned.
            item {
                HumanTestingFooter(
                    viewModel = viewModel,
                    tab = tab,
                    humanItems = humanItems,
                    agent = agent,
                    queue = queue,
                    done = done,
                    isRefreshing = isRefreshing,
                    online = online,
                    loadError = loadError,
                )
            }
        }
    }
}

/** One segment per tab; the selected one follows [tab]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SingleChoiceSegmentedButtonRowScope.tabSegments(tab: MutableState<Tab>) {
    // `itemShape(ordinal, size)` gives the first and last segments their rounded ends. Clicking a
    // segment writes `tab`, which recomposes `invoke` and swaps the list.
    Tab.entries.forEach { t ->
        SegmentedButton(
            selected = tab.value == t,
            onClick = { tab.value = t },
            shape = SegmentedButtonDefaults.itemShape(t.ordinal, Tab.entries.size),
        ) { Text(t.label) }
    }
}

/** The list's footer: the load error, if any, then the folder's counts and the refresh or offline line. */
@Composable
private fun HumanTestingFooter(
    viewModel: TestingViewModel,
    tab: State<Tab>,
    humanItems: State<List<TestableItem>>,
    agent: State<List<Testable>>,
    queue: State<List<Testable>>,
    done: State<List<Testable>>,
    isRefreshing: State<Boolean>,
    online: State<Boolean>,
    loadError: State<String?>,
) {
    // Pairs the number of items shown for the current tab with the matching raw count source from
    // the view model. This `when` has no `else`, so adding a Tab entry stops compilation until it
    // gets a branch here.
    val (shown, raw) = when (tab.value) {
        Tab.HUMAN -> humanItems.value.size to viewModel.humanRawCount
        Tab.AGENT -> agent.value.size to viewModel.agentRawCount
        Tab.QUEUE -> queue.value.size to viewModel.queueRawCount
        Tab.DONE -> done.value.size to viewModel.doneRawCount
    }
    // The error line appears only while `loadError` is non-null.
    loadError.value?.let {
        Text(it, color = TkColors.verdictFailed, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(16.dp))
    }
    // The raw count is collected with lifecycle awareness, so it only updates while the lifecycle
    // is at least STARTED. `offlineMessage` is null whenever `online` is true.
    StatusFooters(
        shown = shown,
        raw = raw.collectAsStateWithLifecycle().value,
        isRefreshing = isRefreshing.value,
        offlineMessage = if (online.value) null else "Offline mode - changes will be commited when you go online",
    )
}
