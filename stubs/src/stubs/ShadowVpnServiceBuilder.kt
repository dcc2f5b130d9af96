/*
 * A gap of the host, not of the app: on the JVM, VpnService.Builder's address, route and DNS calls
 * need libcore's InetAddress.parseNumericAddress, and its establish() asks a system VPN service
 * that is not there. This shadow parses those addresses with Android's
 * InetAddresses.parseNumericAddress; establish() keeps the config the system would get in
 * [established] and returns one end of a pipe that it makes, for the caller to detach and own.
 * It is not a VPN.
 */
package stubs

import android.net.InetAddresses
import android.net.LinkAddress
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject private lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        real.addAddress(InetAddresses.parseNumericAddress(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        real.addRoute(InetAddresses.parseNumericAddress(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder =
        real.addDnsServer(InetAddresses.parseNumericAddress(address))

    @Implementation
    fun establish(): ParcelFileDescriptor {
        // As Android's establish: the addresses and routes join the config the system gets.
        val config = ReflectionHelpers.getField<VpnConfig>(real, "mConfig")
        config.addresses = ReflectionHelpers.getField<List<LinkAddress>>(real, "mAddresses")
        config.routes = real.routes()
        established = config
        val (system, end) = ParcelFileDescriptor.createPipe()
        // Nothing reads the system's side of this stand-in tunnel.
        system.close()
        return Tunnel(end)
    }

    /**
     * Android's detachFd needs libcore's descriptor ownership, which the JVM lacks: this one hands
     * the number over and leaves the Java side nothing to close, so the caller owns it.
     */
    private class Tunnel(private val end: ParcelFileDescriptor) : ParcelFileDescriptor(end) {
        override fun detachFd(): Int {
            val descriptor = end.fileDescriptor
            val number = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }
            val detached = number.getInt(descriptor)
            FileDescriptor::class.java.getDeclaredMethod("unregisterCleanup").apply { isAccessible = true }.invoke(descriptor)
            number.setInt(descriptor, -1)
            end.close()
            return detached
        }
    }

    companion object {
        /** The config of the last tunnel established, as the system got it. */
        @JvmStatic var established: VpnConfig? = null
    }
}
