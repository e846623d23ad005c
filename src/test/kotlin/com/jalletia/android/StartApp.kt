package com.jalletia.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalletia.android.testing.awaitApp
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import stubs.BackendStub
import stubs.DnsStub
import stubs.GitHubStub
import stubs.OpenRouterStub
import stubs.UpdateServerStub

/**
 * Starts the app under Robolectric with the stand-ins of stubs/ running, the way README's start
 * command runs it (`-Dtest=StartApp`): prints the texts of the first screen and saves a screenshot
 * to app/target/start-screen.png. Not part of the test suite (its name matches no test pattern).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(AndroidJUnit4::class)
class StartApp {
    init {
        // The backend and the update server listen where the app's shipped settings point.
        BackendStub().start(54321)
        UpdateServerStub(File("target/start-builds").apply { mkdirs() }).start(54322)
        System.setProperty("pelmetra.github.url", GitHubStub().start())
        System.setProperty("pelmetra.openrouter.url", OpenRouterStub().start())
        System.setProperty("jalletia.filter.upstream.dns", "127.0.0.1")
        System.setProperty("jalletia.filter.upstream.port", DnsStub(emptyMap()).start().toString())
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        compose.awaitApp { compose.onAllNodes(isRoot()).fetchSemanticsNodes().isNotEmpty() }
        val texts = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        }
        println("First screen: " + texts.joinToString(" | "))
        val shot = File("target/start-screen.png")
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${shot.absolutePath}")
    }
}
