/*
 * Checks the filter's block list model. Domains are normalized, matched by suffix in either
 * direction, and parsed from free text. Edits that loosen the filter wait behind a lock delay,
 * while tightening edits apply at once. The JSON form round-trips and still reads older key names.
 */
package com.jalletia.android.filter

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalletia.android.filter.FilterBlockSet.DomainStatus
import com.jalletia.android.filter.FilterPendingEdit.Kind
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

// JalleTiaApp is not in the build yet (app/excluded-sources.txt); a plain Application hosts this test until it is.
@Config(application = android.app.Application::class)
@RunWith(AndroidJUnit4::class)
class FilterBlockSetTest {

    @Test fun domainsAreNormalizedMatchedAndParsed() {
        assertEquals("example.com", FilterBlockSet.normalize("  HTTPS://www.Example.com/a/b "))
        val set = setOf("example.com")
        // A subdomain of a listed domain matches, and so does a parent of a listed subdomain. A
        // shared ending without a dot boundary, or an empty host, does not match.
        assertTrue(FilterBlockSet.matches("m.example.com", set))
        assertTrue(FilterBlockSet.matches("example.com", setOf("m.example.com")))
        assertFalse(FilterBlockSet.matches("notexample.com", set))
        assertFalse(FilterBlockSet.matches("", set))
        assertEquals(listOf("a.com", "b.org", "c.net"),
            FilterBlockSet.parseDomainList("a.com, www.B.org\nlocalhost\ta.com c.net\n\n"))
    }

    @Test fun loosenedEditsWaitBehindTheLockDelay() {
        val set = FilterBlockSet(customDomains = listOf("reddit.com"), lockDelaySeconds = 3600)
        // Allowing a domain loosens the filter, so the edit is queued to land at 1000 + 3600 =
        // 4600. Until then the domain stays blocked.
        val queued = set.addAllowed("news.reddit.com", now = 1000)
        assertEquals(listOf(FilterPendingEdit(Kind.ALLOW_DOMAIN, "news.reddit.com", 4600)), queued.pendingEdits)
        assertEquals(DomainStatus.BLOCKED, queued.userStatus("news.reddit.com"))
        // Queuing the same edit again returns the same instance rather than a second entry.
        assertSame(queued, queued.addAllowed("news.reddit.com", now = 2000))
        // One second before landing nothing settles and null comes back. At 4600 the edit applies
        // and leaves the queue.
        assertNull(queued.settlePendingEdits(now = 4599))
        val landed = queued.settlePendingEdits(now = 4600)!!
        assertEquals(DomainStatus.ALLOWED, landed.userStatus("news.reddit.com"))
        assertTrue(landed.pendingEdits.isEmpty())

        // Blocking stays immediate and cancels a queued unblock of the same domain.
        val unblocking = set.removeBlocked("reddit.com", now = 1000)
        // Removing a block also waits, so reddit.com stays listed for now.
        assertEquals(listOf("reddit.com"), unblocking.customDomains)
        assertTrue(unblocking.addBlocked("reddit.com").pendingEdits.isEmpty())

        // A shorter delay landing pulls queued edits in to the new delay.
        val shortened = queued.copy(pendingLockDelaySeconds = 60, lockDelayChangeAt = 1500).settlePendingEdits(now = 1500)!!
        // A delay change due at 1500 that shortens the delay to 60 s re-times the queued edit to
        // 1500 + 60 = 1560 instead of 4600.
        assertEquals(60L, shortened.lockDelaySeconds)
        assertEquals(listOf(1560L), shortened.pendingEdits.map { it.landsAt })

        // With no delay, allowing is immediate.
        assertEquals(listOf("x.com"), FilterBlockSet().addAllowed("x.com").allowedDomains)
    }

    @Test fun jsonRoundTripKeepsEverySetting() {
        val set = FilterBlockSet(
            customDomains = listOf("a.com"), allowedDomains = listOf("b.com"), enabledBundleIds = listOf("reddit"),
            lockDelaySeconds = 600, pendingLockDelaySeconds = 60, lockDelayChangeAt = 1_700_000_000,
            pendingEdits = listOf(FilterPendingEdit(Kind.REMOVE_BUNDLE, "reddit", 1_700_000_600)),
            adultFilterEnabled = false, vpnFilterEnabled = false,
        )
        // The JSON is printed to text and parsed again, so the text form is covered as well.
        assertEquals(set, FilterBlockSet.fromJson(JSONObject(set.toJson().toString())))
        // Older key names are still read, and the lock delay is clamped to four hours.
        val legacy = FilterBlockSet.fromJson(JSONObject("""{"blocked":["x.com"],"allowed":["y.com"],"lockDelaySeconds":999999}"""))
        // The keys blocked and allowed fill the first two constructor fields, and 999999 s becomes
        // 14400 s.
        assertEquals(FilterBlockSet(listOf("x.com"), listOf("y.com"), lockDelaySeconds = 14_400), legacy)
    }
}
