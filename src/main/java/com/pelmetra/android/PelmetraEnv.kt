package com.pelmetra.android

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import okhttp3.OkHttpClient

/** Process-wide environment of the testing kit: app context, preferences, storage folders, HTTP client. */
object PelmetraEnv {
    @Volatile private var context: Context? = null

    /** Called once from the host app's Application.onCreate. */
    fun init(context: Context) {
        this.context = context.applicationContext
    }

    val appContextOrNull: Context? get() = context

    private val app: Context get() = checkNotNull(context) { "PelmetraEnv.init(context) was not called" }

    val prefs: SharedPreferences get() = app.getSharedPreferences("pelmetra", Context.MODE_PRIVATE)

    /** Credentials (tokens, API keys), kept apart from [prefs] in the app's private storage. */
    val securePrefs: SharedPreferences get() = app.getSharedPreferences("pelmetra_credentials", Context.MODE_PRIVATE)

    val cacheDir: File get() = app.cacheDir

    val outboxDir: File get() = dir("pelmetra/outbox")
    val mediaDir: File get() = dir("pelmetra/media")
    val imagesDir: File get() = dir("pelmetra/images")
    val audioDir: File get() = dir("pelmetra/audio")

    private fun dir(path: String): File = File(app.filesDir, path).apply { mkdirs() }

    val http: OkHttpClient by lazy { OkHttpClient() }
}
