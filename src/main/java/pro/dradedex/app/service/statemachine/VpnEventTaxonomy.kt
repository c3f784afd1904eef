/*
 * Sorts each VpnEvent into one of three routing categories using explicit type lists, and puts any
 * unlisted event in LIFECYCLE. isObservation is a thin check on top of categoryOf. These
 * categories are independent of the writer clusters in SmClusterCutover; DataPlaneLost, for
 * example, is an OBSERVATION here but a DisconnectPath event there.
 */
package pro.dradedex.app.service.statemachine

/** Классификатор [VpnEvent] для маршрутизации. */
object VpnEventTaxonomy {

    /**
     * Each type appears in only one list, so branch order does not change the result. The explicit
     * KernelCleanVerified branch and the else branch both yield LIFECYCLE. Unlisted events such as
     * ServiceStarted or Hysteria2Connected therefore land in LIFECYCLE, and a newly added event
     * becomes LIFECYCLE unless it is listed.
     */
    fun categoryOf(event: VpnEvent): VpnEventCategory = when (event) {
        is VpnEvent.Connect,
        is VpnEvent.Disconnect,
        is VpnEvent.SwitchServer,
        is VpnEvent.ForceDisconnect,
        is VpnEvent.ConnectProgressUpdated,
        is VpnEvent.DiscoveryRescuedConnected,
        -> VpnEventCategory.INTENT

        is VpnEvent.KernelResidualDetected,
        is VpnEvent.ColdBootResidualDetected,
        is VpnEvent.KernelCleanFailed,
        is VpnEvent.DataPlaneVerified,
        is VpnEvent.DataPlaneLost,
        is VpnEvent.ProofObserved,
        is VpnEvent.ProofCleared,
        is VpnEvent.ProofProbeFailed,
        is VpnEvent.ProofProducerReconcileRequested,
        is VpnEvent.TunForwarderDegradedHold,
        is VpnEvent.MidRestartFailClosedHold,
        is VpnEvent.RuntimeDataPlaneRecovered,
        is VpnEvent.PurgeEscalationExhausted,
        is VpnEvent.NetworkRestored,
        is VpnEvent.NetworkLost,
        is VpnEvent.RecoveryTimeout,
        is VpnEvent.RecoveryTimeoutPaused,
        is VpnEvent.AutoReconnectNetworkAvailable,
        is VpnEvent.HandoverWifiAfterCellularDegrade,
        is VpnEvent.HandoverProbeCooldown,
        is VpnEvent.ConnectingOrphanTunStuck,
        -> VpnEventCategory.OBSERVATION

        is VpnEvent.ConnectSessionCeilingExpired,
        is VpnEvent.ConnectCeilingNeverConnected,
        is VpnEvent.RefreshReconnectNoServer,
        is VpnEvent.ConnectStartIntentCleared,
        is VpnEvent.ConnectFailureAborted,
        is VpnEvent.RefreshSessionExpired,
        is VpnEvent.TerminalResetIntentCleared,
        is VpnEvent.ConnectCeilingFailclosed,
        is VpnEvent.CancelledConnectedDivergenceFailed,
        is VpnEvent.QuotaExceededPreflight,
        is VpnEvent.NetBlockedFailclosed,
        is VpnEvent.ConnectKernelGateFailclosed,
        is VpnEvent.DataPlaneProbeFailclosed,
        is VpnEvent.ErrorPathFailclosed,
        is VpnEvent.TransitionWatchdogExpired,
        -> VpnEventCategory.LIFECYCLE

        is VpnEvent.KernelCleanVerified -> VpnEventCategory.LIFECYCLE

        else -> VpnEventCategory.LIFECYCLE
    }

    /**
     * True only for the explicit OBSERVATION list; an unlisted event never counts as an
     * observation.
     */
    fun isObservation(event: VpnEvent): Boolean =
        categoryOf(event) == VpnEventCategory.OBSERVATION
}
