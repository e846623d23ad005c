package com.jalletia.android.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalletia.android.data.AuthRepository
import com.jalletia.android.data.verification.VerificationJobQueue
import com.jalletia.android.filter.JalleTiaVpnService
import com.jalletia.android.filter.FilterAccountSync
import com.jalletia.android.filter.FilterHistoryRepository
import com.jalletia.android.filter.FilterUploader
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.gotrue.SessionStatus
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Exposes session status + verification queue.
 * [syncFilterLogs] reconciles and restores the filter, calls [com.jalletia.android.filter.FilterUploader.uploadPending]
 * and refreshes the filter history.
 * Filter upload / sync steps are isolated so one failure cannot crash app startup.
 */
@HiltViewModel
class RootViewModel @Inject constructor(
    auth: AuthRepository,
    @param:ApplicationContext private val appContext: Context,
    val queue: VerificationJobQueue,
    private val filterUploader: FilterUploader,
    private val filterConfigSync: FilterAccountSync,
    private val filterHistory: FilterHistoryRepository,
) : ViewModel() {
    /**
     * Passes the repository's flow through unchanged, so collectors see its current value.
     */
    val sessionStatus: StateFlow<SessionStatus> = auth.sessionStatus

    fun syncFilterLogs() {
        // Runs synchronously on the caller, before either coroutine below is launched.
        filterUploader.recordAttestationIfRunning()
        // Reconcile a missed stop, restore the VPN if armed, upload pending logs, then refresh history.
        // Each step runs on its own so a failure does not block the rest.
        viewModelScope.launch {
            runCatching { filterUploader.reconcileMissedStopIfOff() }
            runCatching { JalleTiaVpnService.restoreIfArmed(appContext) }
            // The steps run in sequence in one coroutine, so the upload starts only after the
            // reconcile and restore calls have returned.
            runCatching { filterUploader.uploadPending() }
            runCatching { filterHistory.refresh() }
        }
        filterConfigSync.attach()
        // Sync runs in its own coroutine, so it does not wait on the chain above.
        viewModelScope.launch { runCatching { filterConfigSync.sync() } }
    }
}
