package com.jalletia.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import com.jalletia.android.activity.ActivityMonitorService
import com.jalletia.android.update.SelfUpdater
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

@AndroidEntryPoint
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Apply the app's own theme before super.onCreate().
        setTheme(R.style.Theme_JalleTia)
        // Draw edge-to-edge: transparent status bar, navigation bar tinted with the paper scrim.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(PAPER_SCRIM, PAPER_SCRIM),
        )
        // The theme and edge-to-edge styling are set before super.onCreate() so the window uses
        // them from the first frame.
        super.onCreate(savedInstanceState)
        setContent {
            JalleTiaRoot()
        }
    }

    /**
     * Runs on every return to the foreground, so the update check and the service start repeat
     * each time the activity resumes.
     */
    override fun onResume() {
        super.onResume()
        // Check for a newer build and install it if one is available.
        lifecycleScope.launch { SelfUpdater.updateIfAvailable(this@MainActivity) }

        // Start the activity monitor service if it is enabled.
        ActivityMonitorService.startIfEnabled(this)
    }

    /**
     * Negative because the alpha byte 0xFF sets the sign bit of the Int.
     */
    private companion object {
        /** Navigation bar colour (opaque 0xFFC9C6BC). */
        const val PAPER_SCRIM = -3553604
    }
}
