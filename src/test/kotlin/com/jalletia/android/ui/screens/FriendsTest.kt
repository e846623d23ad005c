/*
 * Tests the Friends screens against TestBackend. Before each test ada signs up in the app, and
 * bea() makes a second account through its own client, inserting her habits and verification
 * records with postgrest. The first test finds Bea by email on the Add friend screen and checks
 * the friends row the backend stored. The second adds her through AddFriendViewModel's service,
 * then checks the Today and Past week scoreboard and that removing her by long press deletes the
 * row.
 */
package com.jalletia.android.ui.screens

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalletia.android.MainActivity
import com.jalletia.android.data.AuthRepository
import com.jalletia.android.testing.TestBackend
import com.jalletia.android.testing.awaitText
import io.github.jan.supabase.postgrest.postgrest
import java.util.UUID
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FriendsTest {
    /**
     * Started as a field, before the rule launches the activity, and kept to read the backend's
     * rows.
     */
    private val backend = TestBackend.start()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use asks the activity's ViewModelProvider afresh and gets the activity's
     * own AddFriendViewModel.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AddFriendViewModel::class.java]
    private lateinit var myEmail: String

    @Before fun signUp() {
        myEmail = TestBackend.signUpInApp(rule, "ada")
        // No test begins until the app shows Reading after sign-up.
        rule.awaitText("Reading")
    }

    /** Bea, another user: Reading (tracked for 10 days) verified today and two days ago, Writing never. */
    private fun bea(): String {
        // Bea is signed up on a client of her own; currentUserId then gives her id for every row
        // inserted below.
        val client = TestBackend.client()
        val auth = AuthRepository(client)
        val email = TestBackend.signUp(auth, "bea")
        val id = auth.currentUserId()
        val reading = UUID.randomUUID().toString()
        val now = Clock.System.now()
        runBlocking {
            // Both habits are dated ten days back; only Reading's id is kept, so the records below
            // belong to Reading alone.
            for (name in listOf("Reading", "Writing")) client.postgrest["habits"].insert(buildJsonObject {
                put("id", if (name == "Reading") reading else UUID.randomUUID().toString())
                put("user_id", id); put("template_name", name); put("created_at", (now - 10.days).toString())
            })
            // Two verified records, now and two days ago: Today shows Reading as Done, and the
            // past week counts 2 of 7.
            for (at in listOf(now, now - 2.days)) client.postgrest["verification_records"].insert(buildJsonObject {
                put("user_id", id); put("habit_id", reading); put("timestamp", at.toString()); put("is_verified", true)
            })
        }
        return email
    }

    @Test fun addFriendByEmail() {
        val email = bea()
        rule.onNodeWithContentDescription("Friends").performClick()
        rule.onNodeWithContentDescription("Add friend").performClick()
        rule.onNodeWithText("Email").performTextReplacement("nobody@example.com")
        rule.onNodeWithText("Find user").performClick()
        rule.awaitText("No JalleTia user found with that email.")

        rule.onNodeWithText("Email").performTextReplacement(email)
        rule.onNodeWithText("Find user").performClick()
        rule.awaitText("Add friend")
        rule.onNodeWithText("Add friend").performClick()
        rule.awaitText("Bea") // back on Friends, listed
        // single throws unless exactly one friends row has Bea's email as friend_username; that
        // row's user_username must be ada's email.
        val row = backend.rows("friends").single { it["friend_username"]?.jsonPrimitive?.content == email }
        assertEquals(myEmail, row["user_username"]?.jsonPrimitive?.content)
    }

    @Test fun scoreboardCountsVerifiedDaysAndRemovingDropsTheFriend() {
        val email = bea()
        // Adds the friend through the view model's service, passing over the screens the first
        // test covers; lookupUser must find Bea or !! throws.
        runBlocking { vm.service.addFriend(vm.service.lookupUser(email)!!, myEmail) }
        rule.onNodeWithContentDescription("Friends").performClick()
        rule.awaitText("Bea")
        rule.onNodeWithText("Today").performClick()
        rule.awaitText("Done") // Reading, verified today
        // Writing has no record, so it shows 0 min today and 0 of 7 over the past week.
        rule.onNodeWithText("0 min").assertExists() // Writing, no record
        rule.onNodeWithText("Past week").performClick()
        rule.awaitText("2 of 7")
        rule.onNodeWithText("0 of 7").assertExists()

        rule.onNodeWithText("Bea").performTouchInput { longClick() }
        rule.onNodeWithText("Remove").performClick()
        rule.awaitText("No friends yet")
        // Removing in the app also deletes the backend row, so none is left for Bea.
        assertEquals(0, backend.rows("friends").count { it["friend_username"]?.jsonPrimitive?.content == email })
    }
}
