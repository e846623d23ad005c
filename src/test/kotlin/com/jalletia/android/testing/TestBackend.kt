package com.jalletia.android.testing

import com.jalletia.android.data.AuthRepository
import com.jalletia.android.data.SupabaseConfig
import io.github.jan.supabase.SupabaseClient
import java.util.UUID
import kotlinx.coroutines.runBlocking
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
}
