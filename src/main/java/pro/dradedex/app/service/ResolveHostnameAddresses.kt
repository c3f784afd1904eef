package pro.dradedex.app.service

import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Resolves [hostname] to its IP address strings on the IO dispatcher. */
internal suspend fun resolveHostnameAddresses(hostname: String): List<String> =
    runInterruptible(Dispatchers.IO) {
        // getAllByName blocks, and it throws UnknownHostException when no address is found.
        // runInterruptible lets cancellation interrupt the lookup.
        InetAddress.getAllByName(hostname).mapNotNull { it.hostAddress }
    }
