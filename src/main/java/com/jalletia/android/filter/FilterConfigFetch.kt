package com.jalletia.android.filter

/** The outcome of fetching the account's saved list. */
sealed interface FilterConfigFetch {
    /** A saved list exists for this account. */
    data class Found(val set: FilterBlockSet) : FilterConfigFetch

    /** No saved list yet. */
    data object Empty : FilterConfigFetch

    /** The fetch did not complete. */
    data object Failed : FilterConfigFetch
}
