package com.jalletia.android.filter

/**
 * Decides - pure, no I/O - whether to adopt a fetched filter list, push the local list, or keep it.
 */
object FilterConfigSync {
    /**
     * Decide the sync action from a fetch, the local unsynced flag, and whether the local list belongs to the same account
     * ([localListBelongsToThisAccount]). An unsynced local edit of this account is always pushed; otherwise a found list
     * is adopted.
     */
    fun decide(fetch: FilterConfigFetch, hasUnsyncedLocalEdit: Boolean, localListBelongsToThisAccount: Boolean): FilterConfigSyncAction = when {
        // This check comes first, so an unsynced edit of this account is pushed even when the
        // fetch found a list or failed.
        hasUnsyncedLocalEdit && localListBelongsToThisAccount -> FilterConfigSyncAction.PushLocal
        fetch is FilterConfigFetch.Found -> FilterConfigSyncAction.Adopt(fetch.set)
        // An empty remote with another account's local list is kept, not pushed under this
        // account.
        fetch == FilterConfigFetch.Empty -> if (localListBelongsToThisAccount) FilterConfigSyncAction.PushLocal else FilterConfigSyncAction.KeepLocal
        fetch == FilterConfigFetch.Failed -> FilterConfigSyncAction.KeepLocal
        else -> throw NoWhenBranchMatchedException()
    }
}
