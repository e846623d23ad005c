/*
 * Drives the main activity under Robolectric against the test backend. It checks that a signed-out
 * launch shows the sign-in gate, then signs up through the UI and waits for the first habit
 * prompt. It then checks the Habits and Friends tabs and opens the recorder, which first shows an
 * agreement screen.
 */
package com.jalletia.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalletia.android.testing.TestBackend
import com.jalletia.android.testing.awaitApp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * The init block is declared before the rule property, so the backend is already listening
     * before the rule exists and the activity starts.
     */
    init { TestBackend.start() }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun signedOutShowsTheGateSignedInTheTabsAndTheRecorder() {
        compose.onNodeWithText("Sign in").assertIsDisplayed()
        TestBackend.signUpInApp(compose)
        compose.awaitApp { compose.onAllNodesWithText("What habit do you want to build?").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Habits").assertIsDisplayed()
        compose.onNodeWithContentDescription("Friends").performClick()
        compose.onNodeWithText("Friends", useUnmergedTree = true).assertExists()
        // More than one node carries the Record description, and onNodeWithContentDescription
        // fails on several matches, so the first one is taken from the list.
        compose.onAllNodesWithContentDescription("Record")[0].performClick()
        compose.onNodeWithText("I agree").assertIsDisplayed()
    }
}
