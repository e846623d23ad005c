package com.pelmetra.android.vm

import kotlinx.coroutines.flow.FlowCollector

// Schedules another reconnect attempt each time the upstream flow emits.
internal class ReconnectReattemptCollector(
    private val model: TestingViewModel,
) : FlowCollector<Unit> {
    /**
     * The value is ignored; upstream waits until each scheduling call returns.
     */
    override suspend fun emit(value: Unit) {
        model.scheduleReconnectReattempt()
    }
}
