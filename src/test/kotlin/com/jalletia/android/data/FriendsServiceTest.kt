/*
 * Runs the friend flow against the test backend with two signed-up accounts, each on its own
 * client. Ann looks Bob up by email and sees none of his habits before they are friends. After she
 * adds him, both sides see one friendship row and Ann sees Bob's Reading habit. Once Bob removes
 * the row, Ann sees neither friends nor his habits.
 */
package com.jalletia.android.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalletia.android.testing.TestBackend
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FriendsServiceTest {
    @Test fun lookUpByEmailAddFetchAndRemove() = runBlocking {
        val clientA = TestBackend.client()
        val a = AuthRepository(clientA)
        val emailA = TestBackend.signUp(a, "ann")
        val clientB = TestBackend.client()
        val b = AuthRepository(clientB)
        val emailB = TestBackend.signUp(b, "bob")
        // Bob's habit is added through HabitRepository on his client so that it exists on the
        // backend for Ann to read.
        HabitRepository(LocalHabitStore(ApplicationProvider.getApplicationContext(), Json), clientB, b)
            .addHabit(HabitTemplates.template("Reading")!!)
        val annSide = FriendsService(clientA, a)
        val bobSide = FriendsService(clientB, b)

        assertNull(annSide.lookupUser("nobody@example.com"))
        val bob = annSide.lookupUser(emailB)!!
        assertEquals(b.currentUserId(), bob.id)
        assertTrue(annSide.friendHabits(bob.id).isEmpty())

        annSide.addFriend(bob, emailA)
        val row = bobSide.fetchFriends().single()
        // The row is read from Bob's side, and otherId and otherEmail give Ann, the user who is
        // not the caller.
        assertEquals(a.currentUserId(), row.otherId(b.currentUserId()))
        assertEquals(emailA, row.otherEmail(b.currentUserId()))
        assertEquals(listOf("Reading"), annSide.friendHabits(bob.id).map { it.templateName })

        bobSide.removeFriend(row.id)
        assertTrue(annSide.fetchFriends().isEmpty())
        assertTrue(annSide.friendHabits(bob.id).isEmpty())
    }
}
