package com.jalletia.android.activity

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.jalletia.android.MainActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground service that listens to the step counter and screen on/off broadcasts and records
 * step samples, screen state and watching spans into [ActivityStore]. A heartbeat re-stores the
 * last step count every five minutes.
 */
class ActivityMonitorService : Service(), SensorEventListener {

    private lateinit var store: ActivityStore
    private var scope: CoroutineScope? = null
    private var sensorManager: SensorManager? = null
    private var stepSensor: Sensor? = null
    private var sensorThread: HandlerThread? = null
    private var heartbeat: Job? = null
    private var started = false

    // Last reported cumulative step count since boot, kept fresh so the heartbeat can re-store it.
    @Volatile private var lastCumulative: Long? = null

    override fun onCreate() {
        super.onCreate()
        store = ActivityStore(applicationContext)
        // Close any watching span left open by a previous run.
        store.closeOpenWatchingSpan()
        sensorManager = getSystemService(SENSOR_SERVICE) as? SensorManager
        // Prefer the wake-up variant so batched events are delivered while the device sleeps, and
        // fall back to the non-wake-up one.
        stepSensor = sensorManager?.let { sm ->
            sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER, true) ?: sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        }
        isRunning = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Called on every start command, so a repeated startForegroundService also gets its
        // required startForeground.
        startForeground(NOTIFICATION_ID, notification())
        // Guards against registering the listener, receiver and heartbeat a second time.
        if (started) {
            // Already monitoring: just reopen the watching span.
            scope?.launch { store.recordWatching(true) }
            return START_STICKY
        }
        started = true

        // Sensor callbacks are delivered on a background thread.
        val thread = HandlerThread("activity-monitor").also { it.start() }
        sensorThread = thread
        val handler = Handler(thread.looper)
        val sm = sensorManager
        // With no step sensor, no listener is registered; screen and watching state are still
        // recorded. Events may be held for up to 60 s before delivery.
        stepSensor?.let { sm?.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL, BATCH_LATENCY_MICROS, handler) }

        val screenFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        ContextCompat.registerReceiver(this, screenReceiver, screenFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        val newScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = newScope
        newScope.launch {
            store.recordScreen(isScreenOn())
            store.recordWatching(true)
        }
        // Steady cadence, independent of sensor events.
        heartbeat = newScope.launch {
            while (true) {
                delay(HEARTBEAT_MILLIS)
                // Nothing is stored until the first sensor event arrives. After that, the same
                // count is re-stored even when no steps occur.
                lastCumulative?.let { record(it) }
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        isRunning = false
        heartbeat?.cancel()
        scope?.cancel()
        scope = null
        sensorManager?.unregisterListener(this)
        // Unregistering a receiver that was never registered throws, for example when no start
        // command ran.
        runCatching { unregisterReceiver(screenReceiver) }
        // Runs after the scope is cancelled, directly on this thread, so the span is closed before
        // the service goes away.
        store.recordWatching(false)
        // Lets callbacks already queued on the sensor thread finish.
        sensorThread?.quitSafely()
        sensorThread = null
        // ENABLED_KEY is left untouched here; stop() clears it.
        started = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onSensorChanged(event: SensorEvent?) {
        // The step counter reports a float in values[0], and toLong truncates it. A null event or
        // an empty values array records nothing.
        val cumulative = event?.values?.firstOrNull()?.toLong() ?: return
        // Written on the sensor thread and read by the heartbeat on an IO thread, hence the
        // volatile field.
        lastCumulative = cumulative
        record(cumulative)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private fun record(cumulative: Long) {
        // Current time in epoch seconds.
        val now = System.currentTimeMillis() / 1000
        // The step counter counts from the last reboot, so each sample carries the boot minute.
        // For example, a wall clock of 10_000_000 ms minus 4_000_000 ms of uptime puts boot at
        // minute 100.
        store.recordSample(now, bootBase(), cumulative)
    }

    /** Epoch minute at which the device booted, read once per run: a later wall-clock change or
        minute rollover between the two reads must not look like a reboot. */
    private var bootMinute: Long? = null
    private fun bootBase(): Long = bootMinute
        ?: ((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 60_000L).also { bootMinute = it }

    private fun isScreenOn(): Boolean =
        (getSystemService(POWER_SERVICE) as? PowerManager)?.isInteractive == true

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                // Runs on the main thread, so the store is written synchronously.
                Intent.ACTION_SCREEN_ON -> store.recordScreen(true)
                Intent.ACTION_SCREEN_OFF -> store.recordScreen(false)
            }
        }
    }

    private fun notification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Activity",
            NotificationManager.IMPORTANCE_MIN,
        ).apply {
            description = "Counts steps so the Sleep habit can tell a still night from a restless one."
        }
        // Creating a channel whose ID already exists does not duplicate it.
        nm.createNotificationChannel(channel)
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Sleep tracking on")
            .setContentText("Counting steps so a still night can be told from a restless one.")
            .setSmallIcon(android.R.drawable.ic_menu_recent_history)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setContentIntent(open)
            // The notification's stop action: stops the service, tracking stays enabled.
            .addAction(0, "Stop", PendingIntent.getService(this, 1, Intent(this, ActivityMonitorService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE))
            .build()
    }

    companion object {
        private const val PREFS = "settings"
        private const val ENABLED_KEY = "activity.monitorEnabled"
        private const val CHANNEL_ID = "activity_monitor"
        private const val NOTIFICATION_ID = 4021
        /**
         * 5 × 60 × 1000 = 300_000 ms.
         */
        private const val HEARTBEAT_MILLIS = 5L * 60L * 1000L
        private const val BATCH_LATENCY_MICROS = 60_000_000 // 60s batching.
        private const val ACTION_STOP = "com.jalletia.android.activity.STOP"

        // True while the service is alive, between onCreate and onDestroy.
        @Volatile var isRunning: Boolean = false
            private set

        fun isAvailable(context: Context): Boolean =
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)

        /**
         * ACTIVITY_RECOGNITION is a runtime permission only from Q; earlier versions need no
         * check.
         */
        fun hasPermission(context: Context): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED

        fun isEnabled(context: Context): Boolean =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ENABLED_KEY, false)

        /** Persist that the user turned monitoring on, then start the foreground service. */
        fun start(context: Context) {
            // Without permission, neither the preference nor the service changes.
            if (!hasPermission(context)) return
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ENABLED_KEY, true).apply()
            ContextCompat.startForegroundService(context, Intent(context, ActivityMonitorService::class.java))
        }

        fun startIfEnabled(context: Context) {
            if (isEnabled(context) && hasPermission(context)) start(context)
        }

        /** Persist that the user turned monitoring off, then stop the service. */
        fun stop(context: Context) {
            // Cleared before stopping so that startIfEnabled does not start the service again.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ENABLED_KEY, false).apply()
            context.stopService(Intent(context, ActivityMonitorService::class.java))
        }
    }
}
