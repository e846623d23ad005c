package com.pelmetra.android.vm

/**
 * Where a load error should be rendered on the list screen. Either:
 *  - [None]: no error message at all
 *  - [Blocking]: full-bleed "blocking" card in the middle of the
 *    body. Reserved for the "No GitHub PAT" case when there are no
 *    items to show.
 *  - [Banner]: inline strip at the top of the list. The default for
 *    every other error.
 */
sealed class LoadErrorPlacement {
    data object None : LoadErrorPlacement()
    data class Banner(val message: String) : LoadErrorPlacement()
    data class Blocking(val message: String) : LoadErrorPlacement()

    companion object {
        /**
         * Classify [error] for display. Returns [None] if [error] is
         * null or empty (treat as no error), [Blocking] if the error is the
         * "PAT missing" condition **and** there are no items to show
         * underneath, otherwise [Banner].
         */
        fun of(error: String?, hasItems: Boolean): LoadErrorPlacement = when {
            // Must run first: it also smart-casts error to non-null for the branches below, and a
            // blank-free empty string never reaches Banner.
            error.isNullOrEmpty() -> None
            // Case-sensitive substring match, so any message containing "No GitHub PAT" qualifies;
            // with items present the same message falls through to Banner.
            !hasItems && error.contains("No GitHub PAT") -> Blocking(error)
            else -> Banner(error)
        }
    }
}
