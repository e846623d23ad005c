package com.jalletia.android.filter

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// The tunnel: a `VpnService` whose TUN routes only a private DNS address, a
// socket protected from that route, and a blocking loop shuttling packets to
// the native filter (which judges them) and to the upstream resolver.
//
// If the tunnel can't be built, the filter stops reporting enforced rather
// than pretending sites are still blocked. `ACTION_STOP` disables it.
class JalleTiaVpnService : VpnService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var tunnel: ParcelFileDescriptor? = null
    private var worker: Job? = null
    private var handle: Long = 0L
    private val sessionLock = Any()
    /* Per-domain block counts flushed from the native tally. */
    private val blocks by lazy { FilterTrafficStore(this) }
    private var tally: Job? = null

    /* Durable record of tunnel start/stop events. */
    private val events by lazy { FilterEventStore(this) }

    /* What to record when the session ends. */
    private var stopReason: String = "unknown"

    /* The domain sets currently compiled into `handle`, so a config change can
       be diffed rather than blindly rebuilt. */
    @Volatile private var appliedBlocked: Set<String> = emptySet()
    @Volatile private var appliedAllowed: Set<String> = emptySet()

    private var configJob: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            /* An explicit disable: the enforced config is cleared. */
            stopReason = "userDisabled"
            stopFilter(disarm = true)
            return START_NOT_STICKY
        }

        // Called before any early return, since a service started with `startForegroundService`
        // must enter the foreground promptly.
        startForeground(1, buildNotification())

        // An explicit set takes precedence; a missing or unparseable extra falls back to the armed
        // config on disk.
        val set = intent?.getStringExtra(EXTRA_SET_JSON)?.let { parseSet(it) } ?: armedSet()
        if (set == null) {
            // Already running with nothing new to apply: keep the current session.
            if (isRunning) return START_STICKY
            /* Nothing is armed, so there is nothing to enforce. */
            stopSelf()
            return START_NOT_STICKY
        }
        startFilter(set)
        return START_STICKY
    }

    private fun parseSet(raw: String): FilterBlockSet? = try {
        FilterBlockSet.fromJson(JSONObject(raw))
    } catch (_: Throwable) {
        null
    }

    /* Restart with no explicit arm: fall back to the enforced config on disk,
       so a service that comes back after process death re-applies the current
       config. */
    private fun armedSet(): FilterBlockSet? {
        FilterConfigStore.load(applicationContext)
        FilterConfigStore.enforced.value ?: return null
        return FilterConfigStore.set.value
    }

    private fun startFilter(set: FilterBlockSet) {
        // A start while running is ignored here; new lists reach the session through `configJob`.
        if (isRunning) return

        val pfd = Builder()
            .setSession("JalleTia filter")
            .addAddress(TUN_ADDRESS, 32)
            .addDnsServer(TUN_DNS)
            /* Route ONLY the private DNS address into the tunnel; all other
               traffic keeps its normal path. */
            .addRoute(TUN_DNS, 32)
            .setBlocking(true)
            .establish()
        if (pfd == null) {
            events.record("tunnelStopped", "failedToStart")
            /* Never claim enforcement we don't have. */
            publishEnforced(null)
            stopSelf()
            return
        }
        tunnel = pfd

        val blocked = set.blockedDomains
        val allowed = set.effectiveAllowedDomains
        handle = FilterNative.create(
            JSONArray(blocked.toList()).toString(),
            JSONArray(allowed.toList()).toString(),
            nowSeconds(),
        )
        // As in `applyConfig`: without a session every query would be dropped, so nothing is enforced.
        if (handle == 0L) {
            runCatching { pfd.close() }
            tunnel = null
            events.record("tunnelStopped", "failedToStart")
            publishEnforced(null)
            stopSelf()
            return
        }
        appliedBlocked = blocked
        appliedAllowed = allowed
        // Reset so a reason from an earlier session isn't recorded for this one.
        stopReason = "unknown"
        /* Close out anything a previous session left open. */
        events.recordMissedStop("unknown")
        events.record("tunnelStarted")
        /* Published only after the tunnel is up. */
        publishEnforced(set)
        _running.value = true
        Log.i(TAG, "tunnel up; blocked=${blocked.size} domains")

        worker = scope.launch { pump(pfd) }
        tally = scope.launch { tallyLoop() }

        /* List edits reach the running filter immediately. The native session
           is rebuilt in place rather than stopped. */
        configJob = scope.launch {
            // The flow delivers its current value at once; the comparison skips a rebuild when the
            // lists already match `handle`.
            FilterConfigStore.set.collect { set ->
                if (set.blockedDomains != appliedBlocked ||
                    set.effectiveAllowedDomains != appliedAllowed
                ) {
                    applyConfig(set)
                }
            }
        }
    }

    /* Swap in a fresh native session for a config change. The outgoing
       session's tally is flushed before it is destroyed; best-effort, a failed
       flush does not block the swap. */
    private fun applyConfig(set: FilterBlockSet) {
        val blocked = set.blockedDomains
        val allowed = set.effectiveAllowedDomains
        val swapped = synchronized(sessionLock) {
            val stale = handle
            // This `return` leaves `applyConfig` entirely, so nothing is published after a stop.
            if (!isRunning || stale == 0L) return
            val fresh = FilterNative.create(
                JSONArray(blocked.toList()).toString(),
                JSONArray(allowed.toList()).toString(),
                nowSeconds(),
            )
            // If the new session can't be created, the old one stays in force and the applied sets
            // are left unchanged.
            if (fresh == 0L) {
                false
            } else {
                // The outgoing session's counts are merged first, because `destroy` discards them.
                runCatching { blocks.merge(FilterNative.flushTally(stale, nowSeconds())) }
                FilterNative.destroy(stale)
                handle = fresh
                appliedBlocked = blocked
                appliedAllowed = allowed
                true
            }
        }
        if (swapped) {
            publishEnforced(set)
            Log.i(TAG, "tunnel reloaded; blocked=${blocked.size} domains")
        }
    }

    /**
     * Read DNS queries from the tunnel, decide, answer. The socket that
     * forwards an ALLOWED query is protected, so it can't loop into the TUN.
     */
    private suspend fun pump(pfd: ParcelFileDescriptor) {
        val input = FileInputStream(pfd.fileDescriptor)
        val output = FileOutputStream(pfd.fileDescriptor)
        val upstream = DatagramSocket().apply {
            // The five-second timeout bounds how long one forwarded query can stall this single
            // loop; a timed-out receive throws, is caught below and becomes SERVFAIL.
            soTimeout = 5000
            // Protected before any send, so upstream traffic bypasses the VPN instead of being
            // routed back into this tunnel.
            protect(this)
        }
        val buf = ByteArray(32767)
        val drop = FilterNative.actionDrop()
        val reply = FilterNative.actionReply()
        val forward = FilterNative.actionForward()
        try {
            while (isRunning) {
                val n = runCatching { input.read(buf) }.getOrDefault(-1)
                // Read errors count as -1 and are skipped. Teardown clears the running flag before
                // closing the tunnel, so the loop exits instead of spinning on a closed
                // descriptor.
                if (n <= 0) continue
                // A private copy, because `buf` is overwritten by the next read while `packet` is
                // still needed for `buildReply`.
                val packet = buf.copyOf(n)
                FilterCaptureStore.observe(packet)
                /* The lock keeps teardown from freeing the native session
                   mid-call. */
                val result: ByteArray = synchronized(sessionLock) {
                    if (handle == 0L) {
                        ByteArray(0)
                    } else {
                        FilterNative.handlePacket(handle, packet, nowSeconds())
                    }
                }
                if (result.isEmpty()) continue
                // The first byte of the native result is the action code and the rest is the
                // payload; a 5-byte result carries a 4-byte DNS message.
                val action = result[0].toInt()
                val response = when {
                    // `continue` skips the write, so a dropped query gets no answer at all.
                    action == drop -> continue
                    action == reply -> {
                        Log.i(TAG, "BLOCK → NXDOMAIN (${result.size - 1}b)")
                        result.copyOfRange(1, result.size)
                    }
                    action == forward -> {
                        val query = result.copyOfRange(1, result.size)
                        val answered = runCatching {
                            // A literal IP address is parsed, not looked up, so forwarding never
                            // triggers a DNS query of its own.
                            val dest = InetAddress.getByName(System.getProperty("jalletia.filter.upstream.dns", UPSTREAM_DNS))
                            val port = System.getProperty("jalletia.filter.upstream.port", "53").toInt()
                            upstream.send(DatagramPacket(query, query.size, dest, port))
                            // Longer upstream replies are cut to 4096 bytes; `answer.length` is
                            // the count actually received.
                            val rbuf = ByteArray(4096)
                            val answer = DatagramPacket(rbuf, rbuf.size)
                            upstream.receive(answer)
                            rbuf.copyOf(answer.length)
                        }.getOrNull()
                        if (answered != null) {
                            Log.i(TAG, "ALLOW → upstream answered ${answered.size}b")
                            FilterNative.buildReply(packet, answered)
                        } else {
                            Log.w(TAG, "ALLOW → upstream FAILED, sending SERVFAIL")
                            FilterNative.buildServfail(packet)
                        }
                    }
                    else -> continue
                }
                if (response.isNotEmpty()) runCatching { output.write(response) }
            }
        } finally {
            runCatching { upstream.close() }
        }
    }

    /** Merge the native tally every minute while the tunnel lives. Every flush
        is taken under `sessionLock` with a `handle != 0` check, since
        `stopFilter` frees the native session. */
    private suspend fun tallyLoop() {
        while (isRunning) {
            delay(60_000)
            // Rechecked after the delay, since the tunnel may have stopped during the wait.
            if (!isRunning || handle == 0L) break
            runCatching {
                synchronized(sessionLock) {
                    if (handle != 0L) {
                        blocks.merge(FilterNative.flushTally(handle, nowSeconds()))
                    }
                }
            }
            if (!isRunning) break /* stopFilter flushes the final tally */
        }
    }

    /**
     * Tear the tunnel down: flush the tally, flip the running flag so the
     * loops stop, cancel them, close the tunnel and only then free the native
     * session. With [disarm], the enforced config is cleared as well.
     */
    private fun stopFilter(disarm: Boolean = false) {
        /* Persist the live tally before anything is torn down, under the same
           lock the tally loop takes. */
        if (isRunning) {
            synchronized(sessionLock) {
                if (handle != 0L) {
                    runCatching { blocks.merge(FilterNative.flushTally(handle, nowSeconds())) }
                }
            }
            // Recorded only while running, so a second `stopFilter` (after `onRevoke`, then
            // `onDestroy`) doesn't log a duplicate stop.
            events.record("tunnelStopped", stopReason)
        }
        // Cleared before the jobs are cancelled and the tunnel closed, so both loops see it and
        // exit.
        _running.value = false
        if (disarm) publishEnforced(null)
        worker?.cancel()
        tally?.cancel()
        configJob?.cancel()
        runCatching { tunnel?.close() }
        tunnel = null
        // Freed last and under the lock, so an in-flight `handlePacket` finishes before its
        // session goes away.
        synchronized(sessionLock) {
            if (handle != 0L) {
                FilterNative.destroy(handle)
                handle = 0L
            }
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onRevoke() {
        /* The VPN permission was taken away: stop and disarm. */
        stopReason = "configurationRemoved"
        stopFilter(disarm = true)
        // The session is already torn down before the framework finishes revoking.
        super.onRevoke()
    }

    override fun onDestroy() {
        /* Decided before stopFilter records the reason. */
        stopReason = FilterEventStore.teardownReason(stopReason)
        stopFilter()
        super.onDestroy()
    }

    /* Publishes the enforced config; `null` means nothing is enforced. */
    private fun publishEnforced(set: FilterBlockSet?) {
        FilterConfigStore.load(applicationContext)
        FilterConfigStore.markEnforced(set)
    }

    /**
     * Whole seconds, truncated: 1_700_000_123_456 ms becomes 1_700_000_123.
     */
    private fun nowSeconds(): Long = System.currentTimeMillis() / 1000

    private fun buildNotification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)!!
        // The channel is created only once; later calls reuse it.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Filter", NotificationManager.IMPORTANCE_LOW),
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("JalleTia filter is on")
            .setContentText("Blocking the sites you chose to keep off-limits.")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "BAHFilter"
        private const val CHANNEL_ID = "filter"

        const val ACTION_START = "com.jalletia.android.filter.START"
        const val ACTION_STOP = "com.jalletia.android.filter.STOP"
        const val EXTRA_SET_JSON = "set"

        // TUN-local DNS endpoint (never leaves the device) and the upstream
        // resolver allowed queries are forwarded to.
        private const val TUN_ADDRESS = "10.111.222.1"
        private const val TUN_DNS = "10.111.222.2"
        private const val UPSTREAM_DNS = "1.1.1.3"

        private const val VERBOSE = false

        /**
         * Held in the companion so every instance and outside callers share one running flag
         * without binding to the service.
         */
        private val _running = MutableStateFlow(false)
        val running: StateFlow<Boolean> = _running.asStateFlow()
        val isRunning: Boolean
            get() = _running.value

        /**
         * Start the tunnel if enforcement is armed but the tunnel is not running.
         * No-op when nothing is armed. Android requires `VpnService.prepare`
         * consent to have been granted before a start is allowed; if it is not
         * granted the start is skipped here.
         */
        fun restoreIfArmed(context: Context) {
            if (isRunning) return
            FilterConfigStore.load(context)
            FilterConfigStore.enforced.value ?: return // nothing armed → leave off
            // Starting the tunnel must never be able to crash the caller.
            runCatching {
                // A non-null intent means consent is still needed; `return` leaves
                // `restoreIfArmed`, since `runCatching` is inline.
                if (VpnService.prepare(context) != null) return // consent not granted yet
                context.startForegroundService(
                    Intent(context, JalleTiaVpnService::class.java).setAction(ACTION_START),
                )
            }
        }
    }
}
