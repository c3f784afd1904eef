package pro.dradedex.app.service

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** The device's TUN under Robolectric: the builder takes the addresses and establish() hands back a pipe. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * Each builder call returns the real builder, so chained calls keep working.
     */
    @RealObject lateinit var real: VpnService.Builder

    /**
     * Addresses, routes and DNS servers are accepted and ignored.
     */
    @Implementation fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real
    @Implementation fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real
    @Implementation fun addDnsServer(address: String): VpnService.Builder = real
    /**
     * This is the read end of a new pipe. The write end is not kept.
     */
    @Implementation fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}
