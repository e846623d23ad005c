// Stand-in for the upstream DNS resolver (1.1.1.3:53) that JalleTiaVpnService forwards allowed
// queries to: a UDP server on 127.0.0.1 answering A queries from the records it holds, NXDOMAIN
// for names it doesn't hold.
package stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

class DnsStub(private val records: Map<String, String>) {
    private var socket: DatagramSocket? = null

    /** Listens on 127.0.0.1:[port] (0: any free port) and returns the port. */
    fun start(port: Int = 0): Int {
        val s = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        socket = s
        thread(isDaemon = true, name = "DnsStub") {
            val buf = ByteArray(4096)
            while (!s.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                runCatching { s.receive(p) }.onFailure { return@thread }
                val answer = answer(buf.copyOf(p.length)) ?: continue
                runCatching { s.send(DatagramPacket(answer, answer.size, p.socketAddress)) }
            }
        }
        return s.localPort
    }

    fun stop() {
        socket?.close()
    }

    /** The reply to one DNS query message, or null for what isn't one. */
    private fun answer(q: ByteArray): ByteArray? {
        if (q.size < 12 || q[2].toInt() and 0x80 != 0) return null
        var i = 12
        val labels = mutableListOf<String>()
        while (i < q.size && q[i].toInt() != 0) {
            val len = q[i].toInt() and 0xFF
            if (len > 63 || i + 1 + len > q.size) return null
            labels += String(q, i + 1, len, Charsets.ISO_8859_1)
            i += 1 + len
        }
        if (i + 5 > q.size) return null
        val question = q.copyOfRange(12, i + 5)
        val isA = q[i + 2].toInt() == 1 && q[i + 4].toInt() == 1
        val ip = records[labels.joinToString(".").lowercase()]
        val header = byteArrayOf(q[0], q[1], (0x80 or (q[2].toInt() and 0x79)).toByte(), 0x80.toByte(), 0, 1, 0, 0, 0, 0, 0, 0)
        if (ip == null) {
            header[3] = 0x83.toByte() // NXDOMAIN
            return header + question
        }
        if (!isA) return header + question
        header[7] = 1
        val rr = byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4) + InetAddress.getByName(ip).address
        return header + question + rr
    }
}
