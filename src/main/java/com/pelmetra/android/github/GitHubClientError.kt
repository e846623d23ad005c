package com.pelmetra.android.github

/**
 * Errors raised when talking to GitHub.
 *
 * Each subclass is also an [Exception] so callers can do standard `try { ... } catch (e: X)`.
 * `Decoding.underlying` and `Network.underlying` carry the original cause.
 */
sealed class GitHubClientError(message: String) : Exception(message) {
    /** No GitHub PAT configured. */
    data object NoPat : GitHubClientError(
        "No GitHub PAT configured. Open Settings (gear icon) and paste a token."
    )

    /** The request URL was invalid. */
    data object InvalidUrl : GitHubClientError("Invalid URL.")

    /** GitHub couldn't be reached. */
    data class Network(val underlying: Throwable) : GitHubClientError(
        "Couldn't reach GitHub (${underlying.message ?: "network error"})."
    )

    /** Other HTTP error response, with its status code and optional message. */
    data class Http(val code: Int, val msg: String?) : GitHubClientError(
        "GitHub error $code${if (msg != null) ": $msg" else "."}"
    )

    /** GitHub rate limit reached; [resetEpochSec] is the reset time in epoch seconds, if known. */
    data class RateLimited(val resetEpochSec: Long?) : GitHubClientError(
        "GitHub rate limit reached. Try again later."
    )

    /** 5xx response. */
    data object ServerError : GitHubClientError("GitHub server error (5xx).")

    /** GitHub returned 404. */
    data object FileNotFound : GitHubClientError("File not found (404).")

    /** GitHub returned 409. */
    data object Conflict : GitHubClientError("Conflict (409).")

    /** GitHub's response couldn't be decoded. */
    data class Decoding(val underlying: Throwable) : GitHubClientError(
        "Couldn't read GitHub's response (${underlying.message ?: "decoding error"})."
    )
}
