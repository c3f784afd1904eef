/*
 * Allows an early null current instance only on the fast warm connect path, with no global tun fd
 * and no kernel VPN residual.
 */
package pro.dradedex.app.service

/**
 * Pure policy for the post-close instance-null assertion.
 */
internal object PostCloseInstanceNullPolicy {

    fun allowEarlyCurrentInstanceNull(
        fastWarmConnectPath: Boolean,
        hasKernelVpnResidual: Boolean,
        globalTunFdPresent: Boolean,
    ): Boolean {
        if (!fastWarmConnectPath) return false
        if (globalTunFdPresent) return false
        return !hasKernelVpnResidual
    }
}
