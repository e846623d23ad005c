package com.jalletia.android.testing

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import com.jalletia.android.data.AuthRepository
import com.jalletia.android.data.SupabaseConfig
import io.github.jan.supabase.SupabaseClient
import com.jalletia.android.ui.screens.AccountViewModel
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper
import stubs.BackendStub

/**
 * The backend stand-in, started once per test JVM on a free loopback port with
 * `jalletia.backend.url` pointed at it (so the app's own SupabaseConfig.create() reaches it).
 */
object TestBackend {
    const val PASSWORD = "secret-pass"

    val stub: BackendStub by lazy { BackendStub().also { System.setProperty("jalletia.backend.url", it.start()) } }

    /** Starts the stand-in (once); call before the app creates its client. */
    fun start(): BackendStub = stub

    /** A new client of the app's (SupabaseConfig.create()), signed out. */
    fun client(): SupabaseClient {
        start()
        return SupabaseConfig.create()
    }

    /** Signs [auth] up (and so in) as a new user with [PASSWORD]; returns the e-mail. */
    fun signUp(auth: AuthRepository, name: String = "user"): String =
        "$name-${UUID.randomUUID().toString().take(8)}@example.com".also { runBlocking { auth.signUp(it, PASSWORD) } }

    /**
     * Signs a new user up (and so in) through the app's own AccountViewModel from the activity's
     * Hilt graph, and waits until the sign-up is done and Home's first sync from the backend has
     * landed (a habit added before it would be replaced by the sync's empty list); returns the e-mail.
     */
    fun signUpInApp(rule: AndroidComposeTestRule<*, out ComponentActivity>, name: String = "user"): String {
        start()
        val vm = ViewModelProvider(rule.activity)[AccountViewModel::class.java]
        val email = "$name-${UUID.randomUUID().toString().take(8)}@example.com"
        rule.runOnUiThread { vm.signUp(email, PASSWORD) }
        rule.awaitApp { vm.state.value.email == email && !vm.state.value.busy }
        rule.awaitApp { rule.onAllNodesWithText("What habit do you want to build?").fetchSemanticsNodes().isNotEmpty() }
        Thread.sleep(500)
        rule.waitForIdle()
        return email
    }
}

/**
 * waitUntil that also runs the main looper: under Robolectric the test thread is the main thread,
 * so work the app posts to it (coroutines on Dispatchers.Main) only runs when the test idles it.
 */
fun AndroidComposeTestRule<*, *>.awaitApp(timeoutMillis: Long = 30_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) { ShadowLooper.idleMainLooper(); condition() }
