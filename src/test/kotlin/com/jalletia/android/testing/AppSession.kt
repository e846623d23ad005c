package com.jalletia.android.testing

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.jalletia.android.MainActivity

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Waits until a node with [text] is shown. */
fun AppRule.awaitText(text: String) = awaitApp { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Signs a new user up in the app and waits on the empty Habits tab ([TestBackend.signUpInApp]); returns the e-mail. */
fun AppRule.signUpInApp(): String = TestBackend.signUpInApp(this)

/**
 * Lets the backend calls in flight (off the main thread) land: the sync a newly shown habits screen
 * starts, or a save, so that neither a change made next nor the next screen's sync sees an older copy.
 */
fun AppRule.settle() {
    Thread.sleep(500)
    waitForIdle()
}
