package com.jalletia.android.filter

/** The sync decision for a fetch. */
sealed interface FilterConfigSyncAction {
    /** Adopt the fetched list. */
    data class Adopt(val set: FilterBlockSet) : FilterConfigSyncAction

    /** Push the local list up. */
    data object PushLocal : FilterConfigSyncAction

    /** Keep the local list as it is (fetch failed, or empty with a list from another account). */
    data object KeepLocal : FilterConfigSyncAction
}
