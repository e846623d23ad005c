package com.pelmetra.android.github

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Pure git blob-SHA computation.
 *
 * Git object hashing for blob SHAs:
 * ```
 *   sha = SHA-1("blob <byteCount>\0" || data)
 * ```
 * The result is a 40-character lowercase hex string.
 */
object GitBlob {
    /** Compute the git blob SHA for [data]. Returns a 40-char lowercase hex digest. */
    @Throws(NoSuchAlgorithmException::class)
    fun sha1Hex(data: ByteArray): String {
        // The length is data's byte count, not a character count, and the NUL ends the header; 5
        // bytes gives "blob 5\0".
        val header = "blob ${data.size}\u0000".toByteArray(Charsets.UTF_8)
        val md = MessageDigest.getInstance("SHA-1")
        md.update(header)
        md.update(data)
        // Negative bytes format as unsigned two-digit hex, so 20 digest bytes always give 40
        // characters.
        return md.digest().joinToString("") { String.format("%02x", it) }
    }

    /** Convenience for text contents — UTF-8 encode then hash. */
    @Throws(NoSuchAlgorithmException::class)
    fun sha1Hex(text: String): String = sha1Hex(text.toByteArray(Charsets.UTF_8))
}
