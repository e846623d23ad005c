package com.jalletia.android.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalletia.android.testing.TestBackend
import io.github.jan.supabase.gotrue.SessionStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthRepositoryTest {
    @Test fun signUpSignOutSignInAndWrongPasswordRefused() = runBlocking {
        val auth = AuthRepository(TestBackend.client())
        assertEquals("", auth.currentUserId())
        val email = TestBackend.signUp(auth)
        val id = auth.currentUserId()
        assertNotEquals("", id)
        assertEquals(email, auth.currentEmail())
        assertTrue(auth.sessionStatus.value is SessionStatus.Authenticated)

        auth.signOut()
        assertEquals("", auth.currentUserId())
        assertTrue(runCatching { auth.signIn(email, "wrong-pass") }.isFailure)
        assertEquals("", auth.currentUserId())

        auth.signIn(email, TestBackend.PASSWORD)
        assertEquals(id, auth.currentUserId())
        assertTrue(runCatching { auth.signUp(email, TestBackend.PASSWORD) }.isFailure)

        auth.deleteAccount()
        assertEquals(null, auth.currentEmail())
        assertTrue(runCatching { auth.signIn(email, TestBackend.PASSWORD) }.isFailure)
    }
}
