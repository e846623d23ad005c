// Stand-in for the VPN tunnel device under Robolectric (a plain stand-in, not a TUN): shadows that
// make VpnService.Builder accept the tunnel's addresses and establish() return a descriptor on a
// plain file, and VpnService.protect accept a DatagramSocket. The test appends one query packet at
// a time with exchange(); the service reads it from the descriptor and writes its reply after it,
// where exchange() picks it up.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.DatagramSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

object VpnTunnel {
    @Volatile var file: File? = null

    /** Writes [packet] into the tunnel and returns the IPv4 packet the service answers with. */
    fun exchange(packet: ByteArray, timeoutMs: Long = 10_000): ByteArray {
        val f = file!!
        val at = f.length() + packet.size
        FileOutputStream(f, true).use { it.write(packet) }
        val deadline = System.currentTimeMillis() + timeoutMs
        RandomAccessFile(f, "r").use { raf ->
            var size = 0
            while (size == 0 || raf.length() < at + size) {
                check(System.currentTimeMillis() < deadline) { "no reply in the tunnel" }
                Thread.sleep(10)
                if (size == 0 && raf.length() >= at + 4) size = raf.run { seek(at + 2); readUnsignedShort() }
            }
            return ByteArray(size).also { raf.seek(at); raf.readFully(it) }
        }
    }
}

@Implements(VpnService.Builder::class)
class ShadowTunnelBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    // The platform's own versions parse addresses with an Android-only InetAddress method.
    @Implementation fun addAddress(address: String, prefixLength: Int) = builder
    @Implementation fun addRoute(address: String, prefixLength: Int) = builder
    @Implementation fun addDnsServer(address: String) = builder

    @Implementation
    fun establish(): ParcelFileDescriptor? =
        VpnTunnel.file?.let { ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_WRITE) }
}

@Implements(VpnService::class)
class ShadowTunnelVpnService : ShadowVpnService() {
    @Implementation
    protected fun protect(socket: DatagramSocket): Boolean = true
}
