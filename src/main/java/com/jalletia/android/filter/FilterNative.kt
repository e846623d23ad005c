package com.jalletia.android.filter

/**
 * JNI bindings to the native filter core (`libbah_filter.so`).
 *
 * A handle is one filter session; the caller must [destroy] it.
 */
object FilterNative {
    /**
     * Runs on first access to this object, so the library is loaded before any external function
     * is called.
     */
    init {
        System.loadLibrary("bah_filter")
    }

    /** Create a session over the blocklist and allowlist (JSON strings). */
    external fun create(blockedJson: String, allowedJson: String, nowEpochSeconds: Long): Long

    /** Decide one raw packet for the session [handle]. */
    external fun handlePacket(handle: Long, packet: ByteArray, nowEpochSeconds: Long): ByteArray

    /** Flush the session's tally and return it as a string. */
    external fun flushTally(handle: Long, nowEpochSeconds: Long): String

    /** Build a reply frame for the original [request] from the resolver's [answer]. */
    external fun buildReply(request: ByteArray, answer: ByteArray): ByteArray

    /** Build a SERVFAIL reply for [request]. */
    external fun buildServfail(request: ByteArray): ByteArray

    /** Tear the session down and free its native handle. */
    external fun destroy(handle: Long)

    /** Action codes as defined by the native core. */
    external fun actionReply(): Int
    /**
     * These values are supplied by the native core at runtime rather than fixed as Kotlin
     * constants.
     */
    external fun actionDrop(): Int
    external fun actionForward(): Int
}
