package com.jalletia.android.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.gotrue.Auth
import io.github.jan.supabase.gotrue.MemorySessionManager
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.serializer.KotlinXSerializer
import kotlinx.serialization.json.Json

/**
 * The app's one Supabase client: auth and PostgREST against the backend at [url] with [key].
 */
object SupabaseConfig {
    /** The backend's address; the shipped value is the backend on this machine. */
    val url: String get() = System.getProperty("jalletia.backend.url", "http://127.0.0.1:54321")

    /** The project's public (anon) key. */
    val key: String get() = System.getProperty("jalletia.backend.key", "jalletia-local-anon-key")

    fun create(): SupabaseClient = createSupabaseClient(url, key) {
        // Rows are written with their defaults (a reset is_completed_today=false, streak=0 reach the
        // upsert) but without nulls, so a column the row leaves unset (created_at) keeps its value.
        defaultSerializer = KotlinXSerializer(Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            explicitNulls = false
        })
        install(Auth) {
            // The session lives as long as the app's process; the JVM default store would be the
            // host user's preferences, shared outside the device.
            sessionManager = MemorySessionManager()
            autoLoadFromStorage = false
        }
        install(Postgrest)
    }
}
