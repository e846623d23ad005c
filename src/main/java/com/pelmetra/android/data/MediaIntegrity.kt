package com.pelmetra.android.data

import org.json.JSONObject

/**
 * Best-effort checks that attachment bytes look like real media rather than a broken file
 * or a server error body ({"message": "Not Found", ...}). An unknown extension is allowed
 * through.
 */
object MediaIntegrity {

    /** A reason the blob failed validation, or null when it looks like a real file. */
    fun validationError(data: ByteArray, filename: String): String? {
        // Checked before the extension, so an error body saved as .jpg reports corruption instead
        // of a bad JPEG.
        if (looksLikeGitHubErrorBlob(data)) {
            return "contains a server error response instead of media (upload corruption)"
        }
        // A name without a dot gives an empty extension and passes; "A.JPG" matches "jpg".
        return when (filename.substringAfterLast('.', "").lowercase()) {
            "jpg", "jpeg" -> if (startsWith(data, 0xFF, 0xD8, 0xFF)) null else "isn't a valid JPEG"
            "png" -> if (startsWith(data, 0x89, 0x50, 0x4E, 0x47)) null else "isn't a valid PNG"
            "m4a", "m4v", "mp4", "mov" ->
                if (asciiAt(data, 4, "ftyp")) null
                else "isn't a valid ${filename.substringAfterLast('.', "").lowercase()} file (missing ftyp header)"
            "wav" -> if (asciiAt(data, 0, "RIFF")) null else "isn't a valid WAV"
            else -> null
        }
    }

    /** True for a small JSON body shaped like a GitHub API error response. */
    private fun looksLikeGitHubErrorBlob(data: ByteArray): Boolean {
        // Bodies of 2048 bytes or more are never parsed as JSON, so large media skips this cost.
        if (data.isEmpty() || data.size >= 2048) return false
        val text = runCatching { String(data, Charsets.UTF_8) }.getOrNull() ?: return false
        val json = runCatching { JSONObject(text) }.getOrNull() ?: return false
        if (!json.has("message")) return false
        val message = json.optString("message")
        if (message.isEmpty()) return false
        // A bare "message" key is not enough, so ordinary JSON files still pass.
        return json.has("status") || json.has("documentation_url")
    }

    private fun startsWith(data: ByteArray, vararg bytes: Int): Boolean {
        if (data.size < bytes.size) return false
        // Bytes are signed in Kotlin, so masking makes 0xFF compare as 255, not -1.
        return bytes.indices.all { (data[it].toInt() and 0xFF) == bytes[it] }
    }

    private fun asciiAt(data: ByteArray, offset: Int, marker: String): Boolean {
        if (data.size < offset + marker.length) return false
        return marker.indices.all { (data[offset + it].toInt() and 0xFF) == marker[it].code }
    }
}
