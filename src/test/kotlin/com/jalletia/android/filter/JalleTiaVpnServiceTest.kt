/*
 * Runs the VPN service under Robolectric with a shadowed tunnel builder and service, a local DNS
 * stub as upstream and a file as the tunnel. It checks that starting filters queries, and that
 * stopping or revoking records events and clears the enforced set. It also checks when
 * restoreIfArmed restarts the service.
 */
package com.jalletia.android.filter

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import stubs.DnsStub
import stubs.ShadowTunnelBuilder
import stubs.ShadowTunnelVpnService
import stubs.VpnTunnel

@Config(shadows = [ShadowTunnelBuilder::class, ShadowTunnelVpnService::class])
@RunWith(AndroidJUnit4::class)
class JalleTiaVpnServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val dns = DnsStub(mapOf("ok.test" to "192.0.2.7"))
    private val set = FilterBlockSet(customDomains = listOf("blocked.test"))

    @Before fun setUp() {
        // The service reads its upstream resolver from these properties, so they must be set
        // before it starts. The port is whatever free port the stub got.
        System.setProperty("jalletia.filter.upstream.dns", "127.0.0.1")
        System.setProperty("jalletia.filter.upstream.port", dns.start().toString())
        // An empty file that the shadowed tunnel reads from and writes to.
        VpnTunnel.file = File(app.filesDir, "tun").apply { writeBytes(ByteArray(0)) }
        FilterConfigStore.load(app)
        FilterConfigStore.update { set }
        // Starts each test disarmed, so restoreIfArmed has nothing to restore until a test arms
        // it.
        FilterConfigStore.markEnforced(null)
    }

    @After fun tearDown() = dns.stop()

    private fun intent(action: String) = Intent(app, JalleTiaVpnService::class.java).setAction(action)

    /**
     * Creates the service and delivers ACTION_START with the block set as JSON, using start id 1.
     */
    private fun start() = Robolectric.buildService(
        JalleTiaVpnService::class.java,
        intent(JalleTiaVpnService.ACTION_START).putExtra(JalleTiaVpnService.EXTRA_SET_JSON, set.toJson().toString()),
    ).create().startCommand(0, 1)

    private fun events() = FilterEventStore(app).allEvents().map { it.kind to it.stopReason }

    @Test fun startFiltersTunnelQueriesAndStopRecordsEventsAndTally() {
        val service = start()
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertTrue(JalleTiaVpnService.isRunning)
        assertEquals(set.blockedDomains, FilterConfigStore.enforced.value?.blockedDomains)

        val blocked = VpnTunnel.exchange(dnsQuery(1, "ads.blocked.test"))
        // Bytes 30-31 are the DNS flags, and 0x8183 is NXDOMAIN, so the subdomain of the custom
        // domain is blocked.
        assertEquals(0x8183, (blocked[30].toInt() and 0xFF) shl 8 or (blocked[31].toInt() and 0xFF))
        val allowed = VpnTunnel.exchange(dnsQuery(2, "ok.test"))
        // Byte 29 is the low byte of query id 2. The last four bytes are the address the DNS stub
        // holds for ok.test, so the query went upstream.
        assertEquals(2, allowed[29].toInt())
        assertArrayEquals(byteArrayOf(192.toByte(), 0, 2, 7), allowed.copyOfRange(allowed.size - 4, allowed.size))

        service.withIntent(intent(JalleTiaVpnService.ACTION_STOP)).startCommand(0, 2)
        assertFalse(JalleTiaVpnService.isRunning)
        assertNull(FilterConfigStore.enforced.value)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertEquals(listOf("tunnelStarted" to null, "tunnelStopped" to "userDisabled"), events())
        // The stop flushes the tally: the blocked and the forwarded query count once each.
        val tally = FilterTrafficStore(app).pending().single()
        assertEquals(2, tally.distinctDomainCount)
        assertEquals(2L, tally.totalQueryCount)
    }

    @Test fun revokeStopsAndDisarmsAndRestoreIfArmedStartsOnlyWhenArmedWithConsent() {
        // Revoking acts like a stop but records the configurationRemoved reason.
        start().get().onRevoke()
        assertFalse(JalleTiaVpnService.isRunning)
        assertNull(FilterConfigStore.enforced.value)
        assertEquals("tunnelStopped" to "configurationRemoved", events().last())

        val started = shadowOf(app)
        JalleTiaVpnService.restoreIfArmed(app)
        // Nothing starts while no set is enforced.
        assertNull(started.nextStartedService)
        FilterConfigStore.markEnforced(set)
        // A non-null prepare result means consent is still needed, so still nothing starts.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        JalleTiaVpnService.restoreIfArmed(app)
        assertNull(started.nextStartedService)
        ShadowVpnService.setPrepareResult(null)
        JalleTiaVpnService.restoreIfArmed(app)
        // Only with a set enforced and consent already given does it start the service with
        // ACTION_START.
        assertEquals(JalleTiaVpnService.ACTION_START, started.nextStartedService.action)
    }
}
