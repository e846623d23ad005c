/*
 * Hilt-enabled Application that passes itself to PelmetraEnv.init once, when the process starts.
 */
package com.jalletia.android

import android.app.Application
import com.pelmetra.android.PelmetraEnv
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class JalleTiaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        PelmetraEnv.init(this)
    }
}
