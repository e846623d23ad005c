/*
 * Tracks whether the default network is up. A callback registered by start feeds update, which
 * keeps isOnline current, fires statusChanged on each flip and fires becameAvailable only on flips
 * to online. Call start before expecting any events, and stop to detach the callback.
 */
package com.pelmetra.android.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/** Connectivity of the default network: [isOnline], plus an event on every change and on each reconnect. */
class NetworkMonitor(context: Context) {
    private val cm = context.getSystemService(ConnectivityManager::class.java)

    /**
     * Seeds the state from the deprecated active-network query before any callback fires; a
     * missing ConnectivityManager counts as offline.
     */
    @Suppress("DEPRECATION")
    private val _isOnline = MutableStateFlow(cm?.activeNetworkInfo?.isConnected == true)
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    /**
     * With no replay, events reach only collectors present at that moment; the one spare slot lets
     * tryEmit hand an event over without suspending.
     */
    private val _becameAvailable = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val becameAvailable: SharedFlow<Unit> = _becameAvailable.asSharedFlow()

    private val _statusChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val statusChanged: SharedFlow<Unit> = _statusChanged.asSharedFlow()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = update(true)
        override fun onLost(network: Network) = update(false)
    }

    /**
     * Repeats are dropped, so two onAvailable calls in a row give one event; true, false, true
     * gives two statusChanged events and one becameAvailable.
     */
    private fun update(online: Boolean) {
        if (_isOnline.value == online) return
        _isOnline.value = online
        _statusChanged.tryEmit(Unit)
        if (online) _becameAvailable.tryEmit(Unit)
    }

    fun start() {
        // Registering the same callback twice throws, and so does unregistering one that isn't
        // registered; runCatching here and in stop absorbs both.
        runCatching { cm?.registerDefaultNetworkCallback(callback) }
    }

    fun stop() {
        runCatching { cm?.unregisterNetworkCallback(callback) }
    }
}
