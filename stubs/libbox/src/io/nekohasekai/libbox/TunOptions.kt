// Stand-in for the native tunnel library (libbox): what the engine asks the platform to open as
// its TUN interface, taken from the config's inbound.
package io.nekohasekai.libbox

class TunOptions(
    /** Interface addresses in CIDR form, e.g. "10.233.0.1/30". */
    val addresses: List<String>,
    val mtu: Int,
    /** Route all traffic into the interface. */
    val autoRoute: Boolean,
    /** Packages whose traffic stays outside the tunnel. */
    val excludePackages: List<String>,
)
