package com.pelmetra.android.vm

import kotlinx.coroutines.flow.FlowCollector

// Refreshes the current tab on each emission while the network monitor reports online.
internal class OnlineRefreshCollector(
    private val model: TestingViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Online state is read at emission time; emissions arriving while offline do nothing.
        if (model.networkMonitor.isOnline.value) model.refreshCurrentTab()
    }
}
