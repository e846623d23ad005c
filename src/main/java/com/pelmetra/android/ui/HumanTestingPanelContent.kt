package com.pelmetra.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelmetra.android.model.Testable
import com.pelmetra.android.model.TestableFolder
import com.pelmetra.android.vm.TestableItem
import com.pelmetra.android.vm.TestingViewModel

/**
 * Implements a composable function type taking padding, so an instance can be passed directly
 * where padded screen content is expected. Every state is read inside invoke, so changes to any of
 * them recompose this panel.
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

    @Composable
    override fun invoke(p: PaddingValues) = Column(Modifier.padding(p).fillMaxSize()) {
        Box(Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.Center) {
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
            if (tab.value == Tab.HUMAN) {
                val items = humanItems.value
                // The list is read once above so the count and the key lambda use the same
                // snapshot. Lazy list keys must be unique, so duplicate stableId values would make
                // Compose throw.
                items(items.size, key = { items[it].stableId }) { i ->
                    HumanItemRow(items[i], viewModel, committing, detailItem, detailSource)
                }
            } else {
                val list = when (tab.value) {
                    Tab.AGENT -> agent.value
                    Tab.QUEUE -> queue.value
                    Tab.DONE -> done.value
                    else -> emptyList()
                }
                // Rows on the other tabs are keyed by id instead, and the same uniqueness rule
                // applies.
                items(list.size, key = { list[it].id }) { i ->
                    TestableRow(
                        testable = list[i],
                        viewModel = viewModel,
                        tab = tab,
                        detailItem = detailItem,
                        detailSource = detailSource,
                    )
                }
            }
            // The footer is always added after the rows, even when the list is empty.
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
