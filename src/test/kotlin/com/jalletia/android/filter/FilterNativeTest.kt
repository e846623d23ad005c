/*
 * Exercises the native DNS filter through its handle-based API. create builds a filter from JSON
 * lists of blocked and allowed names plus a start time. handlePacket classifies one raw IPv4
 * packet and returns an action byte followed by any payload. flushTally reports per-block counts,
 * and destroy frees the handle. Queries come from dnsQuery, and checkSwappedAndSummed verifies
 * every packet the native side builds: it checks the swapped endpoints and recomputes the IPv4
 * header and UDP checksums.
 */
package com.jalletia.android.filter

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FilterNativeTest {
    private val nat = FilterNative

    /**
     * Blocking matches the listed name and any subdomain regardless of case, and the allow list
     * wins for its own subtree. "notexample.com" shows that matching stops at label boundaries.
     * Offset 28 is the DNS header after 20 IPv4 and 8 UDP bytes, and offset 40 is the question
     * after that 12-byte header.
     */
    @Test fun blockedNamesGetNxdomainAllowedOnesAreForwardedNonDnsDropped() {
        val h = nat.create("""["example.com"]""", """["ok.example.com"]""", 0)
        for ((id, name) in listOf(7 to "example.com", 8 to "Ads.Example.COM")) {
            val q = dnsQuery(id, name)
            val r = nat.handlePacket(h, q, 0)
            assertEquals(nat.actionReply(), r[0].toInt())
            val reply = r.copyOfRange(1, r.size)
            checkSwappedAndSummed(q, reply)
            assertEquals(id, u16(reply, 28))
            assertEquals(0x8183, u16(reply, 30)) // response, RD, RA, NXDOMAIN
            assertArrayEquals(q.copyOfRange(40, q.size), reply.copyOfRange(40, reply.size))
        }
        for (name in listOf("ok.example.com", "a.ok.example.com", "notexample.com")) {
            val q = dnsQuery(9, name)
            val r = nat.handlePacket(h, q, 0)
            assertEquals(nat.actionForward(), r[0].toInt())
            assertArrayEquals(q.copyOfRange(28, q.size), r.copyOfRange(1, r.size))
        }
        // Bytes 22-23 are the destination port, so port 80 makes the packet non-DNS. 0x60 starts
        // an IPv6 header. Each of these, and the empty array, yields only the drop byte.
        val http = dnsQuery(10, "example.com").also { it[22] = 0; it[23] = 80 }
        for (p in listOf(http, byteArrayOf(0x60, 0, 0, 0), ByteArray(0))) {
            assertArrayEquals(byteArrayOf(nat.actionDrop().toByte()), nat.handlePacket(h, p, 0))
        }
        nat.destroy(h)
        // Unparseable JSON makes create return the zero handle.
        assertEquals(0L, nat.create("not json", "[]", 0))
    }

    @Test fun replyAndServfailSwapEndpointsWithRightChecksums() {
        val q = dnsQuery(0x1234, "example.org")
        // Flags 0x8180 mark a response. The 16 trailing bytes check that an answer longer than the
        // query is carried whole.
        val answer = q.copyOfRange(28, q.size).also { it[2] = 0x81.toByte(); it[3] = 0x80.toByte() } + ByteArray(16) { it.toByte() }
        val reply = nat.buildReply(q, answer)
        checkSwappedAndSummed(q, reply)
        assertArrayEquals(answer, reply.copyOfRange(28, reply.size))

        val fail = nat.buildServfail(q)
        checkSwappedAndSummed(q, fail)
        assertEquals(0x1234, u16(fail, 28))
        // 0x8182 is the same response flags with rcode 2, SERVFAIL, and the id is kept from the
        // query.
        assertEquals(0x8182, u16(fail, 30))
    }

    @Test fun tallyCountsDistinctNamesAndTotalsPerFlushAndEmpties() {
        val h = nat.create("""["b.com"]""", "[]", 1000)
        // "A.com" folds into "a.com", and both blocked names still count, so 4 queries give 3
        // distinct names. The non-DNS packet counts toward neither.
        listOf("a.com", "A.com", "b.com", "c.b.com").forEach { nat.handlePacket(h, dnsQuery(1, it), 1010) }
        nat.handlePacket(h, byteArrayOf(1, 2, 3), 1010)
        val block = JSONArray(nat.flushTally(h, 1060)).getJSONObject(0)
        assertEquals(1000L, block.getLong("start"))
        assertEquals(3, block.getInt("distinct_domain_count"))
        assertEquals(4L, block.getLong("total_query_count"))
        // Each flush starts a new block at the flush time even when nothing is reported. The empty
        // flush at 1120 therefore makes the next block start at 1120, not 1060.
        assertEquals(0, JSONArray(nat.flushTally(h, 1120)).length())
        nat.handlePacket(h, dnsQuery(1, "a.com"), 1130)
        assertEquals(1120L, JSONArray(nat.flushTally(h, 1180)).getJSONObject(0).getLong("start"))
        nat.destroy(h)
    }

    private fun u16(b: ByteArray, at: Int) = (b[at].toInt() and 0xFF) shl 8 or (b[at + 1].toInt() and 0xFF)

    private fun sum(b: ByteArray, from: Int, to: Int, start: Int = 0): Int {
        var s = start
        // An odd trailing byte is padded as the high byte of a final word, as the ones' complement
        // checksum requires.
        for (i in from until to step 2) s += if (i + 1 < to) u16(b, i) else (b[i].toInt() and 0xFF) shl 8
        // Folds carries back into the low 16 bits.
        while (s shr 16 != 0) s = (s and 0xFFFF) + (s shr 16)
        return s
    }

    /** Addresses and ports swapped from [q]; IPv4 header and UDP sums verify. */
    private fun checkSwappedAndSummed(q: ByteArray, r: ByteArray) {
        assertEquals(r.size, u16(r, 2))
        assertArrayEquals(q.copyOfRange(12, 16), r.copyOfRange(16, 20))
        assertArrayEquals(q.copyOfRange(16, 20), r.copyOfRange(12, 16))
        assertEquals(u16(q, 20), u16(r, 22))
        assertEquals(u16(q, 22), u16(r, 20))
        // A header whose checksum field is right sums to 0xFFFF, that field included.
        assertEquals(0xFFFF, sum(r, 0, 20))
        // The UDP sum starts from the pseudo-header: both addresses, protocol 17 and the UDP
        // length, which is the packet size minus the 20-byte IPv4 header.
        assertEquals(0xFFFF, sum(r, 20, r.size, sum(r, 12, 20) + 17 + r.size - 20))
    }
}

/** An IPv4/UDP DNS query (A, IN) from 10.111.222.1:40000 to 10.111.222.2:53. */
internal fun dnsQuery(id: Int, name: String): ByteArray {
    // Each label is length-prefixed and a zero byte ends the name, so "example.com" becomes 13
    // bytes.
    val qname = name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } + 0
    val dns = byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) +
        qname.toByteArray() + byteArrayOf(0, 1, 0, 1)
    // For "example.com" the DNS part is 12 header + 13 name + 4 type and class = 29 bytes, so n =
    // 57.
    val n = 28 + dns.size
    // Version 4 with a 5-word header, TTL 64 and protocol 17. Both checksums are left zero, and
    // the UDP length is n - 20.
    return byteArrayOf(0x45, 0, (n shr 8).toByte(), n.toByte(), 0, 0, 0, 0, 64, 17, 0, 0,
        10, 111, 222.toByte(), 1, 10, 111, 222.toByte(), 2,
        (40000 shr 8).toByte(), 40000.toByte(), 0, 53, ((n - 20) shr 8).toByte(), (n - 20).toByte(), 0, 0) + dns
}
