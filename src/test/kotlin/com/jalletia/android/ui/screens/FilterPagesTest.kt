/*
 * Drives MainActivity's web-filter pages end to end under Robolectric against TestBackend, with
 * JalleTiaVpnService running through the shadow tunnel builder and service. Each test signs a new
 * user up, adds the Healthy Tech Use habit, opens its page and flips the filter switch. The page
 * asks for JalleTiaVpnService to be started. startedTunnel takes that intent off the shadow
 * application, runs the service by hand and keeps its controller so stopTunnel can destroy it.
 * Assertions read FilterConfigStore's current block set, the rows TestBackend stored, the
 * clipboard and the texts on screen.
 */
package com.jalletia.android.ui.screens

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalletia.android.MainActivity
import com.jalletia.android.filter.FilterBlockSet
import com.jalletia.android.filter.FilterCaptureStore
import com.jalletia.android.filter.FilterConfigStore
import com.jalletia.android.filter.JalleTiaVpnService
import com.jalletia.android.filter.dnsQuery
import com.jalletia.android.testing.TestBackend
import com.jalletia.android.testing.awaitApp
import java.io.File
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowTunnelBuilder
import stubs.ShadowTunnelVpnService
import stubs.VpnTunnel

/**
 * Puts ShadowTunnelBuilder and ShadowTunnelVpnService in place for every test here, so
 * JalleTiaVpnService can be created and started in the JVM.
 */
@Config(shadows = [ShadowTunnelBuilder::class, ShadowTunnelVpnService::class])
@RunWith(AndroidJUnit4::class)
class FilterPagesTest {
    /**
     * Runs in the constructor, before the compose rule launches MainActivity for this test
     * instance.
     */
    init { TestBackend.start() }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set only by startedTunnel; in a test that never starts the tunnel it stays null and
     * stopTunnel destroys nothing.
     */
    private var service: ServiceController<JalleTiaVpnService>? = null

    @Before fun tunnel() {
        // Every test gets an empty tun file under filesDir, so no bytes written in an earlier test
        // are left in it.
        VpnTunnel.file = File(app.filesDir, "tun").apply { writeBytes(ByteArray(0)) }
        // The store outlives a test in the JVM: start from a fresh list that no account owns yet.
        FilterConfigStore.adopt(FilterBlockSet(), "")
    }

    @After fun stopTunnel() {
        // Ends the service started in startedTunnel so it does not outlive the test.
        service?.destroy()
    }

    /**
     * Matches on a substring and waits through awaitApp until at least one node holds the text.
     */
    private fun waitFor(text: String) =
        compose.awaitApp { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    // Clicks through the node's own action: the testing banner floats over the top of the page.
    private fun click(text: String) =
        compose.onNodeWithText(text, substring = true).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /** Signs a new user up in the app and opens the tech-use habit, added from Home's picker. */
    private fun openFilterPage() {
        TestBackend.signUpInApp(compose)
        waitFor("Choose one to get started")
        click("Healthy Tech Use")
        // The habit name is clicked twice: first in Home's picker, which adds the habit, then,
        // once the picker's prompt is gone, in Home's list to open its page.
        compose.awaitApp { compose.onAllNodesWithText("Choose one to get started").fetchSemanticsNodes().isEmpty() }
        click("Healthy Tech Use")
        waitFor("Web filter")
    }

    /**
     * Takes the first toggleable node on the page as the filter switch and clicks it through its
     * semantics action, as click does.
     */
    private fun toggleFilter() = compose.onAllNodes(isToggleable()).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /** The tunnel the page asked for, started as the system would. */
    private fun startedTunnel(): Intent {
        // Each nextStartedService call pops one intent, so this drains started services until the
        // first ACTION_START; first throws if the queue runs out before one appears.
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.action == JalleTiaVpnService.ACTION_START }
        // Creates the service and delivers the intent with flags 0 and start id 1, as the system
        // would after startService.
        service = Robolectric.buildService(JalleTiaVpnService::class.java, intent).create().startCommand(0, 1)
        return intent
    }

    @Test fun filterOnWithConsentEnforcedAndBlockedSiteReachesTheAccount() {
        // A non-null prepare result means consent is still needed, so the page launches it for a
        // result; the test then answers RESULT_OK.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        openFilterPage()
        toggleFilter()
        val consent = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        val started = startedTunnel()
        // The block set handed to the service in EXTRA_SET_JSON must decode to the same set the
        // store holds.
        assertEquals(FilterConfigStore.set.value, FilterBlockSet.fromJson(JSONObject(started.getStringExtra(JalleTiaVpnService.EXTRA_SET_JSON)!!)))
        waitFor("Filter is on")
        click("What the filter enforces")
        waitFor("In sync")
        compose.onNodeWithContentDescription("Back").performClick()

        click("Blocked sites")
        val field = compose.onAllNodes(hasSetTextAction()).onFirst()
        // A blank entry and an IME action come first; the field is then replaced with localhost,
        // which Add must refuse, leaving customDomains without it.
        field.performTextInput("   ")
        field.performImeAction()
        field.performTextReplacement("localhost")
        click("Add")
        assertFalse("localhost" in FilterConfigStore.set.value.customDomains)
        field.performTextReplacement("example.com")
        click("Add")
        assertTrue("example.com" in FilterConfigStore.set.value.customDomains)
        // Waits until a filter_configs row in the backend holds example.com in
        // block_set.customDomains, that is, until the change was uploaded.
        compose.awaitApp {
            TestBackend.stub.rows("filter_configs").any { row ->
                JsonPrimitive("example.com") in row["block_set"]!!.jsonObject["customDomains"]!!.jsonArray
            }
        }
        waitFor("example.com")
    }

    @Test fun lockDelayHoldsAllowsRecordSitesAndHistoryShowsOnAndOff() {
        // A null prepare result means consent was already given, so flipping the switch starts the
        // service with no consent screen.
        ShadowVpnService.setPrepareResult(null)
        openFilterPage()
        // With the 15 min lock delay chosen, an added allowed site shows as Allowed from and is
        // not yet in allowedDomains.
        click("15 min")
        click("Allowed sites")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("news.example")
        click("Add")
        waitFor("Allowed from")
        assertFalse("news.example" in FilterConfigStore.set.value.allowedDomains)
        compose.onNodeWithContentDescription("Back").performClick()

        click("Record sites")
        waitFor("Turn the filter on")
        // Feeds one DNS query, id 7, for video.captured.org; the Record sites page lists it as
        // captured.org, and Block adds that name to customDomains.
        FilterCaptureStore.observe(dnsQuery(7, "video.captured.org"))
        waitFor("captured.org")
        click("Block")
        assertTrue("captured.org" in FilterConfigStore.set.value.customDomains)
        compose.onNodeWithContentDescription("Back").performClick()

        // On, then off: the tunnel records both, and the history page uploads and reads them back.
        toggleFilter()
        startedTunnel()
        waitFor("Filter is on")
        Thread.sleep(1_100) // history is kept in whole seconds: a second on, then a second off
        toggleFilter()
        // The stop intent is found the same way as the start and is delivered to the same service
        // controller with start id 2.
        val stop = generateSequence { shadowOf(app).nextStartedService }.first { it.action == JalleTiaVpnService.ACTION_STOP }
        service!!.withIntent(stop).startCommand(0, 2)
        waitFor("Filter is off")
        Thread.sleep(1_100)
        click("On/off history")
        waitFor("This device")
        waitFor("Off ")
        click("Copy history for debugging")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The copied text holds the off entry with its reason userDisabled.
        assertTrue(clip.getItemAt(0).text.contains("on=false reason=userDisabled"))
    }
}
