package com.pelmetra.android.model

import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** ISO-8601 wire dates. */
object Iso8601 {
    /**
     * Fixed-width UTC output with a literal Z keeps values from now() in time order when compared
     * as text, which isoGreater depends on.
     */
    private val WRITE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    /** Current UTC time as a millisecond-precision ISO-8601 string. */
    fun now(): String = WRITE.format(OffsetDateTime.now(ZoneOffset.UTC))

    fun parse(value: String?): OffsetDateTime? {
        if (value.isNullOrBlank()) return null
        // Text that cannot be parsed yields null instead of throwing.
        return runCatching { OffsetDateTime.parse(value) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME) }.getOrNull()
    }
}

/** Lexicographic ISO comparison; null counts as the empty string. */
fun isoGreater(a: String?, b: String?): Boolean = (a ?: "") > (b ?: "")
