/*
 * Tests Home and the habit detail page through MainActivity: adding template and custom habits,
 * editing the goal and verification methods, marking done and deleting. Each change is checked on
 * screen, then in the device's habits_store.json via localHabits, then on the backend stub via
 * row. localHabits expects that file to hold exactly one entry whose value is the habit array. row
 * matches the local id against the habits table.
 */
package com.jalletia.android.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalletia.android.MainActivity
import com.jalletia.android.testing.TestBackend
import com.jalletia.android.testing.awaitText
import com.jalletia.android.testing.settle
import com.jalletia.android.testing.signUpInApp
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Home, adding habits, the detail page's editors and deleting, driven from MainActivity. */
@RunWith(AndroidJUnit4::class)
class HabitsTest {
    /**
     * Starts the backend before the rule launches the activity, so the app's client reaches it.
     */
    init { TestBackend.start() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** The signed-in user's habits as kept on the device: template name to id. */
    private fun localHabits(): Map<String, String> =
        Json.parseToJsonElement(File(rule.activity.filesDir, "habits_store.json").readText()).jsonObject.values.single()
            .jsonArray.associate { it.jsonObject["template_name"]!!.jsonPrimitive.content to it.jsonObject["id"]!!.jsonPrimitive.content }

    /** The backend's `habits` row of habit [id], once it has arrived. */
    private fun row(id: String?, check: (Map<String, String>) -> Boolean = { true }) = rule.waitUntil(5_000) {
        // Values become their plain content, so booleans compare as the strings "true" and
        // "false". It waits up to five seconds.
        TestBackend.stub.rows("habits").map { r -> r.mapValues { it.value.jsonPrimitive.content } }
            .any { it["id"] == id && check(it) }
    }

    @Test fun addsHabitsFromTemplatesAndACustomHabit() {
        rule.signUpInApp()
        // On the empty Home, the template adds Exercise directly.
        rule.onNodeWithText("Exercise").performClick()
        rule.onNodeWithContentDescription("Add habit").performClick()
        // Lets the sync started by the new screen land, so it does not overwrite the next add.
        rule.settle()
        rule.onNodeWithText("Reading").performScrollTo().performClick()
        rule.settle()
        rule.onNodeWithContentDescription("Add habit").performClick()
        rule.onNodeWithText("Create Custom Habit").performScrollTo().performClick()
        rule.settle()
        val create = rule.onNode(hasText("Create") and hasClickAction())
        // Create stays disabled until a name is typed.
        create.assertIsNotEnabled()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Stretch")
        create.performScrollTo().assertIsEnabled().performClick()
        rule.onNodeWithText("Back").performClick()

        for (name in listOf("Exercise", "Reading", "Stretch")) {
            rule.onNodeWithText(name).assertExists()
            // Each habit's local id must appear on the backend with its template name.
            row(localHabits()[name]) { it["template_name"] == name }
        }
    }

    @Test fun editsTheGoalAndChangesTheVerificationMethods() {
        rule.signUpInApp()
        rule.onNodeWithText("Exercise").performClick()
        // The first tap adds Exercise from the empty Home; the second opens its detail page.
        rule.onNodeWithText("Exercise").performClick()
        rule.onNodeWithText("10 min").performClick()
        rule.settle()
        // One step up takes the goal from 10 to 15 minutes.
        rule.onNodeWithContentDescription("Increase").performClick()
        rule.onNodeWithText("Save").performScrollTo().performClick()
        rule.onNodeWithText("15 min").assertExists()
        rule.settle()

        // The summary lists both methods; tapping it opens their editor.
        rule.onNodeWithText("Record a video · Verify location").performClick()
        rule.settle()
        rule.onNodeWithText("Record a video").performClick()
        // The last method left stays on.
        rule.onNodeWithText("Verify location").performClick()
        rule.onNodeWithText("Save").performScrollTo().performClick()
        rule.onNodeWithText("Verify location").assertExists()
        // The backend row must show the new goal, with location as the only method.
        row(localHabits()["Exercise"]) { it["config_value"] == "15 min" && it["verification_method_type"] == "location" }
    }

    @Test fun longPressMarksAHabitDoneAndDeletesItOnlyAfterThePhraseIsTyped() {
        rule.signUpInApp()
        rule.onNodeWithText("Exercise").performClick()
        val id = localHabits()["Exercise"]
        row(id)
        // A long press opens the habit's actions.
        rule.onNodeWithText("Exercise").performTouchInput { longClick() }
        rule.onNodeWithText("Mark as done").performClick()
        // Marked done reaches the backend as is_completed_today "true".
        row(id) { it["is_completed_today"] == "true" }
        rule.onNodeWithText("Exercise").performTouchInput { longClick() }
        // The menu now offers the reverse action.
        rule.onNodeWithText("Mark as not done").assertExists()
        rule.onNodeWithText("Delete").performClick()
        val delete = rule.onNode(hasText("Delete") and hasClickAction() and hasAnyAncestor(isDialog()))
        delete.assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("I want to")
        delete.assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput(" give up")
        delete.assertIsEnabled().performClick()

        // With its only habit gone, Home shows the empty prompt again.
        rule.awaitText("What habit do you want to build?")
        // Values here are JSON elements, so the id is read as content.
        rule.waitUntil(5_000) { TestBackend.stub.rows("habits").none { it["id"]?.jsonPrimitive?.content == id } }
    }
}
