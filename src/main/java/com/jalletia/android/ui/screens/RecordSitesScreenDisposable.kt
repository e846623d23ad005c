package com.jalletia.android.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.jalletia.android.filter.FilterCaptureStore

/** Stops the filter capture when the record sites screen's effect is disposed. */
class RecordSitesScreenDisposable : DisposableEffectResult {
    /**
     * Runs whenever the effect leaves composition, so capture never outlives the screen.
     */
    override fun dispose() {
        FilterCaptureStore.stop()
    }
}
