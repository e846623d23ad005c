/*
 * Holds a fixed catalog of named domain presets and looks them up by id. An unknown id yields null
 * from the lookup, and its display name falls back to the id itself.
 */
package com.jalletia.android.filter

/**
 * A client-side app bundle: a curated, read-only preset of domains for a
 * well-known site.
 */
data class FilterBlockBundle(
    val id: String,
    val displayName: String,
    val domains: List<String>
) {
    companion object {
        /**
         * Each entry's id is the key that bundle and displayName match on. Its domains are bare
         * hosts with no scheme or path.
         */
        val catalog: List<FilterBlockBundle> = listOf(
            FilterBlockBundle("youtube", "YouTube", listOf(
                "youtube.com", "youtu.be", "googlevideo.com", "ytimg.com", "youtube-nocookie.com"
            )),
            FilterBlockBundle("reddit", "Reddit", listOf(
                "reddit.com", "redd.it", "redditstatic.com", "redditmedia.com"
            )),
            FilterBlockBundle("instagram", "Instagram", listOf(
                "instagram.com", "cdninstagram.com", "ig.me"
            )),
            FilterBlockBundle("x", "X / Twitter", listOf(
                "x.com", "twitter.com", "t.co", "twimg.com"
            )),
            FilterBlockBundle("tiktok", "TikTok", listOf(
                "tiktok.com", "tiktokcdn.com", "tiktokv.com", "byteoversea.com"
            )),
            FilterBlockBundle("facebook", "Facebook", listOf(
                "facebook.com", "fbcdn.net", "fb.com", "fb.me"
            ))
        )

        /**
         * Returns the first entry whose id equals the argument. The catalog's ids are distinct, so
         * at most one entry matches.
         */
        fun bundle(id: String): FilterBlockBundle? = catalog.firstOrNull { it.id == id }

        /**
         * An id missing from the catalog is shown as-is, so "foo" displays as "foo".
         */
        fun displayName(id: String): String = bundle(id)?.displayName ?: id
    }
}
