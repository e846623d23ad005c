package com.jalletia.android.data.verification

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.File
import java.util.Base64
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.putJsonArray

/**
 * Grades a recording with the backend's video-verification service (the grade_video_verification
 * RPC): the sampled frames (base64 JPEG) and the candidate habits go up, a [VerificationVerdict]
 * naming the matched habit comes back.
 */
class SharedVerificationClient(private val client: SupabaseClient) {
    /** A failed grading; [transient] when the same request may succeed later (no connection, server error). */
    class GradeException(message: String, val transient: Boolean) : Exception(message)

    suspend fun grade(frames: List<File>, candidates: List<VerificationCandidate>): VerificationVerdict {
        val encoder = Base64.getEncoder()
        val request = buildJsonObject {
            putJsonArray("frames") { frames.forEach { add(encoder.encodeToString(it.readBytes())) } }
            put("candidates", Json.encodeToJsonElement(candidates))
        }
        try {
            return client.postgrest.rpc("grade_video_verification", request).decodeAs<VerificationVerdict>()
        } catch (e: HttpRequestException) {
            throw GradeException("No connection to the verification service", transient = true)
        } catch (e: HttpRequestTimeoutException) {
            throw GradeException("The verification service timed out", transient = true)
        } catch (e: RestException) {
            throw GradeException(e.error, transient = e.statusCode >= 500)
        } catch (e: SerializationException) {
            throw GradeException("Unreadable verdict: ${e.message}", transient = false)
        }
    }
}
