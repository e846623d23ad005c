/*
 * Sends one GitHub call synchronously from a suspend extension and turns the response into a Resp
 * carrying status, body bytes, ETag and rate-limit numbers.
 */
package com.pelmetra.android.github

import com.pelmetra.android.PelmetraEnv

import okhttp3.Request

// Runs the request, records rate-limit headers and request metrics, and wraps
// non-client failures as network errors.
internal suspend fun GitHubHumanTestingClient.executeRequest(
    request: Request,
    category: GitHubRequestMetrics.Category,
): GitHubHumanTestingClient.Resp {
    return try {
        PelmetraEnv.http.newCall(request).execute().use { r ->
            val body = r.body?.bytes() ?: ByteArray(0)
            val etag = r.header("ETag") ?: r.header("Etag")
            val remaining = r.header("X-RateLimit-Remaining")?.toIntOrNull()
            // Reset may arrive fractional, so "12.9" parses to 12.9 and truncates to 12.
            val reset = r.header("X-RateLimit-Reset")
                ?.toDoubleOrNull()?.toLong()
            val limit = r.header("X-RateLimit-Limit")?.toIntOrNull()
            captureRateLimit(remaining, reset, limit)
            // The first flag is true only for status 304.
            GitHubRequestMetrics.record(
                r.code == 304,
                category,
                nowEpoch(),
            )
            GitHubHumanTestingClient.Resp(
                r.code,
                body,
                etag,
                remaining,
                reset,
                limit,
            )
        }
    } catch (e: GitHubClientError) {
        // Rethrown unchanged so client errors are not wrapped again as Network.
        throw e
    } catch (e: Exception) {
        throw GitHubClientError.Network(e)
    }
}
