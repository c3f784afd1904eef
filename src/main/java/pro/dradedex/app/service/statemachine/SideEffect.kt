package pro.dradedex.app.service.statemachine

import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.VpnState

/**
 * Side effects emitted by the connection state machine.
 *
 * These represent imperative actions that must be executed outside
 * the pure transition function.
 */
sealed class SideEffect {
    /** Start watchdog timer with given timeout. */
    data class StartWatchdog(val timeoutMs: Long) : SideEffect()

    /** Cancel the connection watchdog timer. */
    data object CancelWatchdog : SideEffect()

    /** Start the log client. */
    data object StartLogClient : SideEffect()

    /** Stop the log client. */
    data object StopLogClient : SideEffect()

    /** Start the status client. */
    data object StartStatusClient : SideEffect()

    /** Stop the status client. */
    data object StopStatusClient : SideEffect()

    /** Start the token keepalive. */
    data object StartTokenKeepAlive : SideEffect()

    /** Stop the token keepalive. */
    data object StopTokenKeepAlive : SideEffect()

    /** Emit VPN state. */
    data class EmitVpnState(val vpnState: VpnState) : SideEffect()

    /** Force-close the TUN interface. */
    data object ForceCloseTun : SideEffect()

    /** Start the box service. */
    data object StartBoxService : SideEffect()

    /** Stop the box service. */
    data object StopBoxService : SideEffect()

    /** Arm or disarm the desired proof producer. */
    data class DesiredProofProducerArm(
        val armed: Boolean,
        val reason: String = "",
    ) : SideEffect()

    /** Update the foreground notification text. */
    data class UpdateNotification(val text: String) : SideEffect()

    /** Register the permanent network callback. */
    data object RegisterPermanentCallback : SideEffect()

    /** Unregister the permanent network callback. */
    data object UnregisterPermanentCallback : SideEffect()

    /** Complete the pending discovery signal. */
    data class CompleteDiscoverySignal(val success: Boolean) : SideEffect()

    /** Register auto-reconnect. */
    data object RegisterAutoReconnect : SideEffect()

    /** Trigger an active reconnect. */
    data object TriggerActiveReconnect : SideEffect()

    /** Start grace period timer. */
    data class StartGracePeriodTimer(val durationMs: Long) : SideEffect()

    /** Cancel grace period timer. */
    data object CancelGracePeriod : SideEffect()

    /** Notify network change. */
    data object NotifyNetworkChange : SideEffect()

    /** Start network recovery. */
    data object StartNetworkRecovery : SideEffect()

    /** Create a profile for [server]. */
    data class CreateProfile(val server: Server) : SideEffect()

    /**
     * Connect to a server.
     * [isGeoSwitch] marks a switch caused by geo selection.
     */
    data class ConnectToServer(val server: Server, val isGeoSwitch: Boolean = false) : SideEffect()

    /** Trigger a full-cycle reconnect to [server]. */
    data class ReconnectFullCycle(val server: Server) : SideEffect()

    /** Attempt key refresh. */
    data object AttemptKeyRefresh : SideEffect()

    /** Clear credentials. */
    data object ClearCredentials : SideEffect()

    /** Fetch credentials for [server]. */
    data class FetchCredentials(val server: Server) : SideEffect()

    /** Attempt auth error recovery. */
    data object AttemptAuthRecovery : SideEffect()

    /** Start phase escalation timer. */
    data class StartPhaseEscalation(val startTimeMs: Long) : SideEffect()

    /** Cancel phase escalation timer. */
    data object CancelPhaseEscalation : SideEffect()

    /** Start the ADE dataplane budget timer. */
    data class StartAdeDataplaneBudget(val durationMs: Long) : SideEffect()

    /** Cancel the ADE dataplane budget timer. */
    data object CancelAdeDataplaneBudget : SideEffect()

    /** Cancel ALL active jobs. */
    data object CancelAllJobs : SideEffect()

    /** Cleanup network recovery jobs. */
    data object CleanupNetworkRecovery : SideEffect()

    /** Log an unexpected termination with its [reason]. */
    data class LogUnexpectedTermination(val reason: String) : SideEffect()

    /** Residual-intent purge. */
    data class RunResidualPurge(val reason: String) : SideEffect()

    /** Tear down a connection stuck in connecting. */
    data class RunConnectingStuckTeardown(val reason: String) : SideEffect()

    /** Abort the connect session after its ceiling was reached. */
    data class RunConnectSessionCeilingAbort(val server: Server?, val reason: String) : SideEffect()

    /** Restart the tunnel while preserving connect intent. */
    data class RunTunnelRestartPreservingIntent(val reason: String) : SideEffect()

    /** Watchdog-driven teardown. */
    data class RunWatchdogTeardown(val reason: String) : SideEffect()

    /**
     * Data-plane-lost recovery; [userMessage] is an optional message for the user.
     */
    data class RunDataPlaneLostRecovery(
        val reason: String,
        val userMessage: String = "",
    ) : SideEffect()

    /** Hand over to Wi-Fi after cellular degradation. */
    data class RunHandoverWifiAfterCellularDegrade(
        val interfaceName: String? = null,
    ) : SideEffect()

    /** Reactions to an observed proof stamp. */
    data class RunProofObservedReactions(
        val stampLabel: String,
        /** Whether the observed proof was fresh. */
        val wasFresh: Boolean,
    ) : SideEffect()

    /** Reactions to a cleared proof, with its [cause]. */
    data class RunProofClearedReactions(
        val cause: ProofClearCause,
        val label: String?,
    ) : SideEffect()

    /** Project a layer-B proof [stamp] with its clear wall time. */
    data class ProjectLayerBProofStamp(
        val stamp: LayerBProofStamp,
        val clearWallMs: Long,
    ) : SideEffect()

    /** Apply the kernel gate hold/release policy for [generation]. */
    data class ApplyKernelGateHoldPolicy(
        val hold: Boolean,
        val reason: String,
        val generation: Long,
    ) : SideEffect()
}
