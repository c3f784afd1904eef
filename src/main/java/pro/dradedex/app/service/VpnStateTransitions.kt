package pro.dradedex.app.service

import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.util.SentryReporter

/**
 * Helpers for VPN state transitions: keeping the connection timer anchor
 * across states and recording each transition as a Sentry breadcrumb.
 */
object VpnStateTransitions {

    /**
     * Timer anchor for a new Connected state: the previous state's connectedAt
     * if present, otherwise [sessionAnchor]; falls back to [now] when neither is positive.
     */
    fun preserveConnectedAt(previous: VpnState, sessionAnchor: Long, now: Long = System.currentTimeMillis()): Long {
        // Connected keeps its anchor unconditionally, Reconnecting only when positive; a
        // Reconnecting state with a zero anchor falls back to the session anchor.
        val anchor = when {
            previous is VpnState.Connected -> previous.connectedAt
            previous is VpnState.Reconnecting && previous.connectedAt > 0L -> previous.connectedAt
            else -> sessionAnchor
        }
        // A zero or negative anchor means no usable start time, so the timer starts at now; e.g.
        // previous Disconnected with sessionAnchor 0 and now 1000 gives 1000.
        return if (anchor > 0L) anchor else now
    }

    /**
     * Timer anchor for a new Reconnecting state: the previous state's
     * connectedAt if known, otherwise [sessionAnchor].
     */
    fun preserveReconnectingAnchor(previous: VpnState, sessionAnchor: Long): Long =
        when {
            // Unlike preserveConnectedAt there is no fallback to now, so this can return 0 or a
            // negative session anchor unchanged.
            previous is VpnState.Reconnecting && previous.connectedAt > 0L -> previous.connectedAt
            previous is VpnState.Connected -> previous.connectedAt
            else -> sessionAnchor
        }

    /** Short state class used in breadcrumb messages and data. */
    fun classify(state: VpnState): String = when (state) {
        is VpnState.Disconnected -> "disconnected"
        is VpnState.Disconnecting -> "disconnecting"
        is VpnState.Connecting -> "connecting"
        is VpnState.Connected -> "connected"
        is VpnState.Reconnecting -> when {
            // Order matters: a state that is both paused and switching is reported as paused, and
            // switching wins over no_network.
            state.isPaused -> "reconnecting.paused"
            state.isSwitching -> "reconnecting.switching"
            state.noNetwork -> "reconnecting.no_network"
            else -> "reconnecting.active"
        }
        is VpnState.Error -> "error"
    }

    /**
     * Adds a "vpn.state" breadcrumb describing the transition, including the
     * timer anchor (0 unless Connected/Reconnecting), the current server and
     * the reconnect details.
     */
    fun addStateTransitionBreadcrumb(
        previous: VpnState,
        next: VpnState,
        reason: String,
        extra: Map<String, String> = emptyMap(),
    ) {
        val fromClass = classify(previous)
        val toClass = classify(next)
        // Only Connected and Reconnecting carry an anchor; every other target state logs 0 here.
        val timerAnchor = when (next) {
            is VpnState.Connected -> next.connectedAt
            is VpnState.Reconnecting -> next.connectedAt
            else -> 0L
        }
        // Falls back to the previous server so a transition into a server-less state, such as
        // Disconnected, still records which server was left.
        val server: Server? = next.currentServer ?: previous.currentServer
        val data = mutableMapOf(
            "from" to fromClass,
            "to" to toClass,
            "reason" to reason,
            "timer_anchor_ms" to timerAnchor.toString(),
        )
        // Empty country codes and names are left out rather than logged as blank values.
        server?.countryCode?.takeIf { it.isNotEmpty() }?.let { data["server_cc"] = it }
        server?.name?.takeIf { it.isNotEmpty() }?.let { data["server_name"] = it }
        if (next is VpnState.Reconnecting) {
            data["attempt"] = next.attempt.toString()
            data["is_paused"] = next.isPaused.toString()
            data["is_switching"] = next.isSwitching.toString()
            data["no_network"] = next.noNetwork.toString()
        }
        // Extra entries are applied last, so they overwrite any built-in key of the same name,
        // including "from", "to" or "reason".
        data.putAll(extra)
        SentryReporter.addBreadcrumb(
            category = "vpn.state",
            message = "$fromClass → $toClass ($reason)",
            data = data,
        )
    }
}
