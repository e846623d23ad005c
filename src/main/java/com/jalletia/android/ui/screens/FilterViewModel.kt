package com.jalletia.android.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalletia.android.filter.FilterAccountSync
import com.jalletia.android.filter.FilterHistoryRepository
import com.jalletia.android.filter.FilterUploader

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.launch

/**
 * Keeps the filter account config attached and drives uploads and history
 * reloads for the filter screen.
 */
@HiltViewModel
class FilterViewModel @Inject constructor(
    private val configSync: FilterAccountSync,
    private val history: FilterHistoryRepository,
    private val uploader: FilterUploader,
) : ViewModel() {

    init {
        configSync.attach()
    }

    /**
     * Refresh entry point. Launches two independent jobs:
     *
     * 1. `configSync.sync()` — one-time pull of the account config.
     * 2. `pushThenPull(reconcile = true)` — reconciles a missed stop, flushes
     *    pending history rows, then refreshes history.
     *
     * Each step is `runCatching`'d so a failure in one doesn't short-circuit
     * the others.
     */
    fun refresh() {
        viewModelScope.launch {
            runCatching { configSync.sync() }
        }
        // A separate coroutine from the config sync, so the two run concurrently and neither waits
        // for nor is stopped by the other.
        viewModelScope.launch {
            pushThenPull(reconcile = true)
        }
    }

    /**
     * Push queued writes, then refresh history. Each step's failure is ignored
     * so the following steps still run.
     *
     * `reconcile` first runs the uploader's missed-stop reconciliation.
     */
    private suspend fun pushThenPull(reconcile: Boolean) {
        if (reconcile) {
            runCatching { uploader.reconcileMissedStopIfOff() }
        }
        // Upload runs before the history refresh so the reloaded history can include the rows just
        // pushed.
        runCatching { uploader.uploadPending() }
        runCatching { history.refresh() }
    }

    /**
     * Skips the missed-stop reconciliation and only pushes pending rows, then reloads history.
     */
    fun refreshHistoryAfterToggle() {
        viewModelScope.launch { pushThenPull(reconcile = false) }
    }
}
