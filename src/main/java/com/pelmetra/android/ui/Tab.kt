/*
 * Pairs each tab with a TestableFolder and a display label, and DONE's label is "Shipped".
 */
package com.pelmetra.android.ui

import com.pelmetra.android.model.TestableFolder

enum class Tab(val folder: TestableFolder, val label: String) {
    QUEUE(TestableFolder.QUEUE, "Queue"),
    AGENT(TestableFolder.AGENT, "Agent"),
    HUMAN(TestableFolder.HUMAN, "Human"),
    DONE(TestableFolder.DONE, "Shipped"),
}
