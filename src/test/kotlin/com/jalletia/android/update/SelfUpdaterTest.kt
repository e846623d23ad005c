/*
 * Tests SelfUpdater.updateIfAvailable against an UpdateServerStub that serves the APK files in a
 * temporary builds folder, its URL given through the jalletia.update.url property. A session
 * callback on the activity's PackageInstaller records each finished session. update() runs the
 * updater and then idles the main looper so those callbacks arrive. One test expects the 2-1.1
 * file to be copied to update.apk in the cache and committed in a single successful session. The
 * other expects nothing at all when the only build is 1-1.0 or when the server is down.
 */
package com.jalletia.android.update

import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.UpdateServerStub
import java.io.File
import java.nio.file.Files

// JalleTiaApp is not in the build yet (app/excluded-sources.txt); a plain Application hosts this test until it is.
@Config(application = android.app.Application::class)
@RunWith(AndroidJUnit4::class)
class SelfUpdaterTest {
    private val builds = Files.createTempDirectory("builds").toFile()
    private val server = UpdateServerStub(builds)
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val installer = activity.packageManager.packageInstaller
    /**
     * Each finished session adds its id with its success flag.
     */
    private val finished = mutableListOf<Pair<Int, Boolean>>()

    init {
        // Set before any update call; start returns the URL the updater is pointed at.
        System.setProperty("jalletia.update.url", server.start())
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            // Only onFinished records anything; the other callbacks are required overrides.
            override fun onFinished(sessionId: Int, success: Boolean) { finished += sessionId to success }
        }, Handler(Looper.getMainLooper()))
    }

    @After fun tearDown() {
        server.stop()
        builds.deleteRecursively()
    }

    private fun update() {
        runBlocking { SelfUpdater.updateIfAvailable(activity) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun newerBuildIsDownloadedAndCommittedToTheInstaller() {
        File(builds, "1-1.0.apk").writeBytes(byteArrayOf(1))
        // 64 KiB of varying bytes, so a truncated or altered copy fails assertArrayEquals.
        val newer = ByteArray(64 * 1024) { (it * 31).toByte() }
        File(builds, "2-1.1.apk").writeBytes(newer)

        update()

        val session = installer.allSessions.single()
        assertEquals(activity.packageName, session.appPackageName)
        // Exactly one session finished, and it succeeded.
        assertEquals(listOf(session.sessionId to true), finished)
        assertArrayEquals(newer, File(activity.cacheDir, "update.apk").readBytes())
    }

    @Test fun sameBuildOrUnreachableServerDoesNothing() {
        File(builds, "1-1.0.apk").writeBytes(byteArrayOf(1))
        update()
        server.stop()
        // With the server stopped, the second call must still return normally and leave no session
        // or file.
        update()

        assertTrue(installer.allSessions.isEmpty())
        assertTrue(finished.isEmpty())
        assertFalse(File(activity.cacheDir, "update.apk").exists())
    }
}
