/*
 * Chooses the connectedAt for a Connected state. Repeated Connected reports for the same server id
 * keep the earlier timestamp, and implausible timestamps are replaced with the current time.
 */
package pro.dradedex.app.service

import pro.dradedex.app.domain.model.VpnState

/** Keeps Android VPN uptime from resetting when runtime repeatedly reports Connected for the same server. */
object VpnConnectedAtPolicy {

    fun preserveIfSameServer(
        previous: VpnState,
        next: VpnState,
        nowMs: Long = System.currentTimeMillis(),
    ): VpnState {
        if (next !is VpnState.Connected) return next
        if (previous !is VpnState.Connected) {
            return next.copy(connectedAt = sanitizeConnectedAt(next.connectedAt, nowMs))
        }
        val oldServer = previous.server
        val newServer = next.server
        // A null server on either side counts as a different server, so uptime starts from next's
        // sanitized timestamp.
        if (oldServer == null || newServer == null || oldServer.id != newServer.id) {
            return next.copy(connectedAt = sanitizeConnectedAt(next.connectedAt, nowMs))
        }
        // Example: previous 1_700_000_000_000 and next equal to nowMs gives the previous value. If
        // both are implausible, nowMs is used.
        val connectedAt = previous.connectedAt.takeIf { isPlausibleConnectedAt(it, nowMs) }
            ?: next.connectedAt.takeIf { isPlausibleConnectedAt(it, nowMs) }
            ?: nowMs
        // Skips the copy when nothing would change.
        if (previous.connectedAt == connectedAt && next.connectedAt == connectedAt) return next
        return next.copy(connectedAt = connectedAt)
    }

    fun sanitizeConnectedAt(
        connectedAt: Long,
        nowMs: Long = System.currentTimeMillis(),
    ): Long = connectedAt.takeIf { isPlausibleConnectedAt(it, nowMs) } ?: nowMs

    /**
     * Plausible means at least MIN_PLAUSIBLE_EPOCH_MS and at most one minute past nowMs, which
     * allows for small clock skew.
     */
    fun isPlausibleConnectedAt(
        connectedAt: Long,
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean = connectedAt >= MIN_PLAUSIBLE_EPOCH_MS && connectedAt <= nowMs + 60_000L

    private const val MIN_PLAUSIBLE_EPOCH_MS = 1_000_000_000_000L
}
