/*
 * Holds process-wide switches that decide, for each VPN-state writer cluster, whether the state
 * machine emits VPN state and whether the older direct writers must stay silent. clusterForEvent
 * maps an event to its cluster, executeEmitVpnState reads that cluster's flag, and
 * shouldApplyFsmEmitForEvent combines the two with a per-event exclusion list. legacyWriteBlocked
 * answers the same question from the writer side, using a detail tag. The flags are mutable
 * @JvmField vars shared by every caller, so flipping one changes both the emit answer and the
 * block answer for that cluster at once. resetForTests restores a fixed baseline between tests.
 */
package pro.dradedex.app.service.statemachine

import pro.dradedex.app.service.TunOwnershipSnapshot

internal object SmClusterCutover {
    /**
     * Also gates shouldApplyFsmNonEmitForEvent, not only NetworkRecovery emits and legacy
     * blocking.
     */
    @JvmField
    var executeEmitVpnStateNetworkRecovery: Boolean = true

    /**
     * Empty, so while the NetworkRecovery flag is on, every legacy detail in that cluster is
     * blocked.
     */
    private val networkRecoveryLegacyExemptDetails: Set<String> = emptySet()

    /**
     * Read for ReconnectEscalation by executeEmitVpnState and legacyWriteBlocked; that cluster has
     * no exempt details, so while this is true every legacy write there is blocked.
     */
    @JvmField
    var executeEmitVpnStateReconnectEscalation: Boolean = true

    /**
     * Turning this off re-enables every ConnectPath legacy write and stops FSM emits for the
     * events that clusterForEvent maps to ConnectPath.
     */
    @JvmField
    var executeEmitVpnStateConnectPath: Boolean = true

    @JvmField
    var executeEmitVpnStateDisconnectPath: Boolean = true

    /**
     * Unlike the other clusters, true blocks only the ServiceLifecycle details listed in
     * serviceLifecycleFsmOwnedDetails, not every detail.
     */
    @JvmField
    var executeEmitVpnStateServiceLifecycle: Boolean = true

    /** Включает FSM-emit для ERROR_PATH; legacy-writer'ы блокируются. */
    @JvmField
    var executeEmitVpnStateErrorPath: Boolean = true

    /** TeardownPause routed through FSM. */
    @JvmField
    var executeEmitVpnStateTeardownPause: Boolean = true

    /**
     * При true [shouldApplyEarlyGreenEmit] разрешает ранний green emit.
     */
    @JvmField
    var executeEarlyGreenProjection: Boolean = true

    /**
     * Fast warm-stop connect path; условие см. [shouldFastWarmClear].
     */
    @JvmField
    var fastWarmConnectPath: Boolean = true

    /** Detail tags, исключённые из legacy-блокировки DISCONNECT_PATH. */
    private val disconnectPathLegacyExemptDetails: Set<String> = emptySet()

    /**
     * ServiceLifecycle: при execute-флаге блокируются только legacy writes
     * с details из [serviceLifecycleFsmOwnedDetails].
     */
    private val serviceLifecycleFsmOwnedDetails: Set<String> = setOf(
        "Starting",
    )

    /** Detail tags, исключённые из CONNECT_PATH legacy-блокировки. */
    private val connectPathLegacyExemptDetails: Set<String> = emptySet()

    /**
     * Not read in this object; its initial value is true, but resetForTests sets it to false.
     */
    @JvmField
    var zombieUplinkHeal: Boolean = true

    /** E2E: принудительный сбой replacement. */
    @JvmField
    var e2eForceReplacementFail: Boolean = false

    /** Stop-only engine с сохранением protection. */
    @JvmField
    var stopEngineKeepProtectionEnabled: Boolean = false

    /**
     * Empty, so no ErrorPath detail escapes blocking while the ErrorPath flag is on.
     */
    private val errorPathLegacyExemptDetails: Set<String> = emptySet()

    /**
     * При true [executeEarlyGreenProjection] разрешает ранний green emit для [VpnEvent.Hysteria2Connected].
     */
    fun shouldApplyEarlyGreenEmit(event: VpnEvent): Boolean = when {
        // Master switch: when it is off, even Hysteria2Connected gets no early green emit.
        !executeEarlyGreenProjection -> false
        // Hysteria2Connected has no cluster in clusterForEvent, so this gate is separate from the
        // cluster flags; every other event returns false.
        event is VpnEvent.Hysteria2Connected -> true
        else -> false
    }

    /** Gate fast warm clear: residual TEARDOWN без kernel residual и без TUN fd. */
    fun shouldFastWarmClear(snap: TunOwnershipSnapshot): Boolean =
        fastWarmConnectPath &&
            snap.isTeardownInstanceResidual &&
            !snap.hasKernelVpnResidual &&
            !snap.globalTunFdPresent

    /**
     * Membership test against an empty set, so it returns false for every detail and the ErrorPath
     * branch of legacyWriteBlocked reduces to the flag alone.
     */
    private fun errorPathLegacyExempt(detail: String): Boolean =
        detail in errorPathLegacyExemptDetails

    private fun connectPathLegacyExempt(detail: String): Boolean =
        detail in connectPathLegacyExemptDetails

    /**
     * Ignores the detail: ReconnectEscalation has no exemptions at all.
     */
    private fun reconnectEscalationLegacyExempt(detail: String): Boolean = false

    private fun disconnectPathLegacyExempt(detail: String): Boolean =
        detail in disconnectPathLegacyExemptDetails

    /**
     * HealthWatchdog and GeoServerMutation have no flag here and fall to else, so they never get
     * FSM emits.
     */
    fun executeEmitVpnState(cluster: VpnStateWriterCluster): Boolean = when (cluster) {
        VpnStateWriterCluster.NetworkRecovery -> executeEmitVpnStateNetworkRecovery
        VpnStateWriterCluster.ReconnectEscalation -> executeEmitVpnStateReconnectEscalation
        VpnStateWriterCluster.ConnectPath -> executeEmitVpnStateConnectPath
        VpnStateWriterCluster.DisconnectPath -> executeEmitVpnStateDisconnectPath
        VpnStateWriterCluster.ServiceLifecycle -> executeEmitVpnStateServiceLifecycle
        VpnStateWriterCluster.ErrorPath -> executeEmitVpnStateErrorPath
        VpnStateWriterCluster.TeardownPause -> executeEmitVpnStateTeardownPause
        else -> false
    }

    /**
     * Writer-side check: true means a legacy write tagged with this detail must be dropped. Most
     * clusters use flag AND NOT exempt, while ServiceLifecycle uses flag AND listed. Example with
     * all flags on: (ConnectPath, any detail) gives true, (ServiceLifecycle, "Starting") gives
     * true, and (ServiceLifecycle, "Stopped") gives false.
     */
    fun legacyWriteBlocked(cluster: VpnStateWriterCluster, detail: String): Boolean = when (cluster) {
        VpnStateWriterCluster.NetworkRecovery ->
            executeEmitVpnStateNetworkRecovery && detail !in networkRecoveryLegacyExemptDetails
        VpnStateWriterCluster.ReconnectEscalation ->
            executeEmitVpnStateReconnectEscalation && !reconnectEscalationLegacyExempt(detail)
        VpnStateWriterCluster.ConnectPath ->
            executeEmitVpnStateConnectPath && !connectPathLegacyExempt(detail)
        VpnStateWriterCluster.DisconnectPath ->
            executeEmitVpnStateDisconnectPath && !disconnectPathLegacyExempt(detail)
        VpnStateWriterCluster.ServiceLifecycle ->
            executeEmitVpnStateServiceLifecycle && detail in serviceLifecycleFsmOwnedDetails
        VpnStateWriterCluster.ErrorPath ->
            executeEmitVpnStateErrorPath && !errorPathLegacyExempt(detail)
        // TeardownPause ignores the detail; the flag alone decides.
        VpnStateWriterCluster.TeardownPause -> executeEmitVpnStateTeardownPause
        else -> false
    }

    /** True когда FSM эмитит policy для события, а legacy emit-writer обязан промолчать. */
    fun shouldApplyFsmEmitForEvent(event: VpnEvent): Boolean {
        // Events with no cluster, such as Hysteria2Connected, never get an FSM emit from this
        // method.
        val cluster = clusterForEvent(event) ?: return false
        if (!executeEmitVpnState(cluster)) return false
        // Some events have a cluster but are still excluded: RecoveryTimeout, the two non-emit
        // NetworkRecovery events handled by shouldApplyFsmNonEmitForEvent, and every
        // ServiceLifecycle event except ServiceStarting. Example: ServiceStarting with its flag on
        // gives true, while ServiceStopped gives false.
        return when (event) {
            is VpnEvent.RecoveryTimeout -> false
            is VpnEvent.KernelCleanFailed,
            is VpnEvent.PurgeEscalationExhausted,
            is VpnEvent.ServiceStarted,
            is VpnEvent.ServiceStopped,
            is VpnEvent.ServiceAlert,
            -> false
            else -> true
        }
    }

    /** True когда FSM только меняет non-emit поля сессии (KernelCleanFailed / PurgeEscalationExhausted). */
    fun shouldApplyFsmNonEmitForEvent(event: VpnEvent): Boolean {
        // Uses the NetworkRecovery flag directly because both accepted events map to that cluster;
        // it does not consult clusterForEvent.
        if (!SmClusterCutover.executeEmitVpnStateNetworkRecovery) return false
        return event is VpnEvent.KernelCleanFailed || event is VpnEvent.PurgeEscalationExhausted
    }

    /** Маппинг FSM-событий на VPN-state writer кластеры. */
    fun clusterForEvent(event: VpnEvent): VpnStateWriterCluster? = when (event) {
        is VpnEvent.NetworkRestored,
        is VpnEvent.NetworkLost,
        is VpnEvent.RecoveryTimeout,
        is VpnEvent.RecoveryTimeoutPaused,
        is VpnEvent.AutoReconnectNetworkAvailable,
        is VpnEvent.HandoverWifiAfterCellularDegrade,
        is VpnEvent.KernelCleanFailed,
        is VpnEvent.PurgeEscalationExhausted,
        is VpnEvent.RuntimeDataPlaneRecovered,
        is VpnEvent.HandoverProbeCooldown,
        -> VpnStateWriterCluster.NetworkRecovery

        is VpnEvent.GracePeriodExpired,
        is VpnEvent.PhaseEscalation,
        is VpnEvent.PausedReconnectEntered,
        is VpnEvent.FastReconnectAttempt,
        is VpnEvent.DataPlaneHealAttempt,
        is VpnEvent.SwitchServer,
        is VpnEvent.ActiveRecoveryUnpaused,
        is VpnEvent.RuntimeReconnectRestart,
        is VpnEvent.FailoverStarted,
        is VpnEvent.MidRestartFailClosedHold,
        -> VpnStateWriterCluster.ReconnectEscalation

        is VpnEvent.Connect,
        is VpnEvent.CredentialsFetched,
        is VpnEvent.ProfileCreated,
        is VpnEvent.VpnServiceRequested,
        is VpnEvent.ConnectProgressUpdated,
        is VpnEvent.DiscoveryRescuedConnected,
        is VpnEvent.TunForwarderDegradedHold,
        is VpnEvent.DataPlaneVerified,
        -> VpnStateWriterCluster.ConnectPath

        is VpnEvent.Disconnect,
        is VpnEvent.ForceDisconnect,
        is VpnEvent.DisconnectInstantUi,
        is VpnEvent.ConnectingOrphanTunStuck,
        is VpnEvent.ConnectSessionCeilingExpired,
        is VpnEvent.ConnectCeilingNeverConnected,
        is VpnEvent.RefreshReconnectNoServer,
        is VpnEvent.ConnectStartIntentCleared,
        is VpnEvent.ConnectFailureAborted,
        is VpnEvent.RefreshSessionExpired,
        is VpnEvent.TerminalResetIntentCleared,
        is VpnEvent.DataPlaneLost,
        is VpnEvent.TransitionWatchdogExpired,
        is VpnEvent.KernelResidualDetected,
        is VpnEvent.ColdBootResidualDetected,
        -> VpnStateWriterCluster.DisconnectPath

        is VpnEvent.ServiceStarting,
        is VpnEvent.ServiceStarted,
        is VpnEvent.ServiceStopped,
        is VpnEvent.ServiceAlert,
        -> VpnStateWriterCluster.ServiceLifecycle

        is VpnEvent.DiscoveryFailed,
        is VpnEvent.HmacError,
        is VpnEvent.AuthFailed,
        is VpnEvent.DeviceLimitExceeded,
        is VpnEvent.Hysteria2Disconnected,
        is VpnEvent.ReconnectLoopDetected,
        is VpnEvent.ConnectCeilingFailclosed,
        is VpnEvent.CancelledConnectedDivergenceFailed,
        is VpnEvent.QuotaExceededPreflight,
        is VpnEvent.NetBlockedFailclosed,
        is VpnEvent.ConnectKernelGateFailclosed,
        is VpnEvent.DataPlaneProbeFailclosed,
        is VpnEvent.ErrorPathFailclosed,
        -> VpnStateWriterCluster.ErrorPath

        else -> null
    }

    /**
     * This baseline differs from the field initializers: all seven emit flags are true, but
     * zombieUplinkHeal, executeEarlyGreenProjection and fastWarmConnectPath are false. A test that
     * needs early green or fast warm clear must set those flags after calling this.
     */
    fun resetForTests() {
        zombieUplinkHeal = false
        executeEmitVpnStateNetworkRecovery = true
        executeEmitVpnStateReconnectEscalation = true
        executeEmitVpnStateConnectPath = true
        executeEmitVpnStateDisconnectPath = true
        executeEmitVpnStateServiceLifecycle = true
        executeEmitVpnStateErrorPath = true
        executeEmitVpnStateTeardownPause = true
        executeEarlyGreenProjection = false
        fastWarmConnectPath = false
        stopEngineKeepProtectionEnabled = false
        e2eForceReplacementFail = false
    }
}
