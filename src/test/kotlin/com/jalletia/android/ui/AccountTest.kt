/*
 * Tests the sign-in gate and the Account tab through MainActivity on a fixed 400x800 dp screen. It
 * covers blank-field and wrong-password handling, creating an account, logging out and back in,
 * and deleting an account. It also covers keeping a display name across a restart, the column
 * setting and the About version. Users come from TestBackend, either through an AuthRepository or
 * signed up in the app.
 */
package com.jalletia.android.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalletia.android.MainActivity
import com.jalletia.android.data.AuthRepository
import com.jalletia.android.testing.TestBackend
import com.jalletia.android.testing.awaitText
import com.jalletia.android.testing.settle
import com.jalletia.android.testing.signUpInApp
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The sign-in gate and the Account tab (Settings, About), driven from MainActivity. */
@Config(qualifiers = "w400dp-h800dp")
@RunWith(AndroidJUnit4::class)
class AccountTest {
    /**
     * The stub must be running, with its URL property set, before the rule launches the activity
     * and the app builds its client.
     */
    init { TestBackend.start() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches only a clickable node with this text, the gate's button.
     */
    private val signIn get() = rule.onNode(hasText("Sign in") and hasClickAction())
    /**
     * Editable fields in order: 0 is the e-mail, 1 the password.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    /**
     * The confirm button inside the dialog, not the menu entry with the same label.
     */
    private fun confirm(label: String) = rule.onNode(hasText(label) and hasClickAction() and hasAnyAncestor(isDialog()))

    @Test fun gateKeepsBlankFieldsOutRefusesAWrongPasswordAndCreatesAnAccount() {
        // This account exists to give a real e-mail to try a wrong password against.
        val existing = TestBackend.signUp(AuthRepository(TestBackend.client()), "gate")
        signIn.assertIsNotEnabled()
        field(0).performTextInput(existing)
        signIn.assertIsNotEnabled()
        field(1).performTextInput("wrong-pass")
        signIn.assertIsEnabled().performClick()
        rule.awaitText("Invalid login credentials")
        // A failed sign-in stays on the gate.
        signIn.assertExists()

        rule.onNodeWithText("Create account").performClick()
        // Switching to account creation clears the earlier error.
        rule.onNodeWithText("Invalid login credentials").assertDoesNotExist()
        // A fresh e-mail. The password field still holds "wrong-pass", which becomes the new
        // account's password.
        field(0).performTextReplacement("new-${System.nanoTime()}@example.com")
        rule.onNode(hasText("Create account") and hasClickAction()).performClick()
        rule.awaitText("What habit do you want to build?")
    }

    @Test fun logOutReturnsToTheGateAndDeleteAccountRemovesTheUserAndTheLocalHabits() {
        val email = rule.signUpInApp()
        // Adds the Exercise template from the empty Home.
        rule.onNodeWithText("Exercise").performClick()
        val store = File(rule.activity.filesDir, "habits_store.json")
        // Waits until the habit is saved to the device's store file before logging out.
        rule.waitUntil(5_000) { store.readText().contains("Exercise") }

        rule.onNodeWithContentDescription("Account").performClick()
        rule.onNodeWithText("Log Out").performClick()
        confirm("Log Out").performClick()
        rule.awaitText("Sign in")
        field(0).performTextInput(email)
        field(1).performTextInput(TestBackend.PASSWORD)
        signIn.performClick()
        // Signing back in shows the habit again.
        rule.awaitText("Exercise")

        rule.onNodeWithContentDescription("Account").performClick()
        rule.onNodeWithText("Delete Account").performClick()
        confirm("Delete").performClick()
        rule.awaitText("Sign in")
        // Once the account is deleted, signing in with the same credentials fails.
        assertTrue(runCatching { runBlocking { AuthRepository(TestBackend.client()).signIn(email, TestBackend.PASSWORD) } }.isFailure)
        // Deleting also removes the habit from the local store.
        assertFalse(store.readText().contains("Exercise"))
    }

    @Test fun displayNameIsKeptOnTheDeviceAcrossARestart() {
        rule.signUpInApp()
        rule.onNodeWithContentDescription("Account").performClick()
        // The display name is the Account tab's only text field.
        rule.onNode(hasSetTextAction()).performTextInput("Ada")
        // Closes the activity and launches a new one, so the name must come from storage.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithContentDescription("Account").performClick()
            rule.onNodeWithText("Ada").assertExists()
        }
    }

    @Test fun settingsColumnChoiceChangesTheHomeGridAndAboutShowsTheVersion() {
        rule.signUpInApp()
        rule.onNodeWithText("Exercise").performClick()
        rule.onNodeWithContentDescription("Add habit").performClick()
        // Lets the sync and save in flight land before the next pick.
        rule.settle()
        rule.onNodeWithText("Reading").performClick()
        fun top(name: String) = rule.onNodeWithText(name).getUnclippedBoundsInRoot().top
        // Equal tops mean both cards share a row at this width.
        assertEquals(top("Exercise"), top("Reading"))

        rule.onNodeWithContentDescription("Account").performClick()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("One per row").performClick()
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithContentDescription("Habits").performClick()
        // With one per row, the second card sits below the first.
        assertNotEquals(top("Exercise"), top("Reading"))

        rule.onNodeWithContentDescription("Account").performClick()
        rule.onNodeWithText("About").performClick()
        // Shows the version name and code.
        rule.onNodeWithText("Version 1.0 (1)").assertExists()
    }
}
