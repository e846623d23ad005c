package com.jalletia.android.filter

/** A distinct domain seen while recording. Pure data — no Android dependencies. */
data class CapturedDomain(
    val domain: String,
    val count: Int,
    val firstSeen: Long,
    val lastSeen: Long,
    /**
     * What this row represents. Almost always [SITE]; [UNPARSED] is a non-IP /
     * non-DNS packet (routing noise, not a real site). [PERMA_BLOCKED] marks
     * domains that are always blocked and therefore can never be added to the
     * set being built.
     */
    val kind: Kind = Kind.SITE,
) {
    /**
     * Only SITE rows are reduced to a registrable domain; the other kinds keep the full normalized
     * name.
     */
    enum class Kind { SITE, UNPARSED, PERMA_BLOCKED }
}
