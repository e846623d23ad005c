package com.jalletia.android.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File

/**
 * Self-update: asks the update server for its newest build (GET /latest →
 * {versionCode, versionName, path}), and when that is newer than the running build downloads the
 * file into the app's cache and hands it to the system installer in a PackageInstaller session.
 * Nothing happens when no newer build is offered or the server can't be reached.
 */
object SelfUpdater {
    private const val TAG = "SelfUpdater"
    private const val ACTION_INSTALL_STATUS = "com.jalletia.android.update.INSTALL_STATUS"
    private val http = OkHttpClient()

    suspend fun updateIfAvailable(context: Context) {
        val app = context.applicationContext
        val base = System.getProperty("jalletia.update.url", "http://127.0.0.1:54322")!!.toHttpUrl()
        try {
            withContext(Dispatchers.IO) {
                val latest = http.newCall(Request.Builder().url(base.resolve("latest")!!).build()).execute().use { r ->
                    if (!r.isSuccessful) return@withContext
                    JSONObject(r.body!!.string())
                }
                val running = PackageInfoCompat.getLongVersionCode(app.packageManager.getPackageInfo(app.packageName, 0))
                if (latest.getLong("versionCode") <= running) return@withContext
                val apk = File(app.cacheDir, "update.apk")
                http.newCall(Request.Builder().url(base.resolve(latest.getString("path"))!!).build()).execute().use { r ->
                    if (!r.isSuccessful) return@withContext
                    apk.outputStream().use { r.body!!.byteStream().copyTo(it) }
                }
                Log.i(TAG, "installing ${latest.optString("versionName")} (${latest.getLong("versionCode")}) over $running")
                install(app, apk)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "update check failed", e)
        }
    }

    /** Writes [apk] into an installer session and commits it; the system asks the user to confirm. */
    private fun install(app: Context, apk: File) {
        val installer = app.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(app.packageName)
        params.setSize(apk.length())
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            ContextCompat.registerReceiver(app, StatusReceiver(), IntentFilter(ACTION_INSTALL_STATUS), ContextCompat.RECEIVER_NOT_EXPORTED)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val status = PendingIntent.getBroadcast(app, id, Intent(ACTION_INSTALL_STATUS).setPackage(app.packageName), flags)
            session.commit(status.intentSender)
        }
    }

    /** Starts the system's confirmation screen when the installer asks for it; gone once the session ends. */
    private class StatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                    ?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            } else {
                context.unregisterReceiver(this)
            }
        }
    }
}
