/*
 * Lets end-to-end tests push the VPN connection state machine through specific paths by turning
 * one call into one or more VpnEvent dispatches or direct Host calls. Each public method first
 * calls failFastIfMainThread, and each inject method then returns early outside DEBUG builds. Many
 * inject methods then seed a Connected fact through seedInternalConnected and send precondition
 * events before the event under test. The class keeps no state of its own: generation, intent,
 * state and server are all read through Host at the moment they are needed. Every step and outcome
 * is logged under one tag with a bracketed marker per method.
 */
package pro.dradedex.app.service

import android.net.Network
import kotlinx.coroutines.delay
import io.nekohasekai.sfa.BuildConfig
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.VpnError
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.service.statemachine.VpnEvent

/**
 * E2E control-plane / probe / fault-drill helpers working through a [Host].
 *
 * The `inject*` entry points only act in DEBUG builds (release builds log a warning and return);
 * the `report*` entry points dispatch their event unconditionally.
 */
internal class E2eControlPlaneInjects(
    private val host: Host,
) {
    /**
     * Everything this class reads or changes goes through this interface. The methods below rely
     * on the host's reducer, state and recovery logic, and do none of that work here.
     */
    interface Host {
        fun failFastIfMainThread(operation: String)
        /**
         * Returns a Boolean. Only the two service-stopped injectors read it, and they log it as
         * accepted. Every other caller ignores it.
         */
        fun dispatchVpnEvent(event: VpnEvent, context: String, source: String, generation: Long): Boolean
        /**
         * The report methods read this at dispatch time. The inject methods read it once into gen,
         * so every event in one sequence carries the same value.
         */
        fun connectionGeneration(): Long
        /**
         * Used as connectedAt when building a paused Reconnecting state or event, so the original
         * connect time is carried into the pause.
         */
        fun connectionTimeMs(): Long
        fun vpnState(): VpnState
        fun vpnIntendedOn(): Boolean
        fun stopRequested(): Boolean
        fun connectionCancelled(): Boolean
        fun currentServerOrNull(): Server?
        fun connectionLoggerInfo(message: String)
        /**
         * No method in this class calls this member.
         */
        fun preserveConnectedAtOrNowMs(): Long
        fun maxFailoverAttempts(): Int
        /**
         * Returns the network handle together with an interface name. Null makes the handover
         * injector abort.
         */
        fun activeNetworkForHandover(): Pair<Network, String>?
        fun setPendingHandoverNetwork(network: Network)
        /**
         * Sets the next state directly rather than deriving it from an event. The no-network
         * injector calls it before dispatching the matching event.
         */
        fun applyReconnectEscalation(next: VpnState, detail: String)
        fun dualProtocolEnabledOrFalse(): Boolean
        fun currentSelectedOutboundOrNull(): String?
        fun appendSingBoxLogLineForTest(line: String)
        fun scheduleTunnelRestartPreservingIntent(server: Server, reason: String)
        fun cancelVpnReconnectWorker()
        fun userOffLatch(): Boolean
        fun armServiceDestroyedRecovery(reason: String)
        fun onDnsPathDegraded(source: String)

        /**
         * The Boolean result is only logged, as pivoted. The server argument may be null, because
         * callers pass currentServerOrNull() without checking it.
         */
        suspend fun enterPausedReconnectAfterTransientFailure(
            server: Server?,
            vpnError: VpnError,
            reason: String,
            deferAutoReconnect: Boolean,
        ): Boolean

        /**
         * Its Boolean result is ignored by the only caller in this class.
         */
        suspend fun ensureKernelReleasedForPausedRecovery(reason: String): Boolean
        /**
         * Its Boolean result is ignored. The caller instead compares the selected outbound before
         * and after a fixed wait.
         */
        suspend fun forceUrlTestReprobe(groupTag: String): Boolean
        fun forceDisconnectPreserve()
        /**
         * Paired with clearExternalRevokeObserved around a ServiceStopped dispatch in the revoke
         * injector.
         */
        fun onExternalRevokeObserved()
        fun clearExternalRevokeObserved(reason: String)
        /**
         * Called directly, with no event dispatched by this class.
         */
        fun handleAuthFailedError(detail: String)
    }

    /**
     * The event carries the current server, which may be null. The reason is embedded in the
     * context string and the event payload.
     */
    fun reportConnectSessionCeilingExpired(reason: String) {
        host.failFastIfMainThread("reportConnectSessionCeilingExpired")
        host.dispatchVpnEvent(
            VpnEvent.ConnectSessionCeilingExpired(
                server = host.currentServerOrNull(),
                reason = reason,
            ),
            context = "connect_ceiling/$reason",
            source = "e2e_inject/connect_ceiling",
            generation = host.connectionGeneration(),
        )
    }

    /**
     * The generation is read twice, once for the event payload and once for the dispatch argument.
     */
    fun reportDataPlaneLost(reason: String, userMessage: String = "") {
        host.failFastIfMainThread("reportDataPlaneLost")
        host.dispatchVpnEvent(
            VpnEvent.DataPlaneLost(
                reason = reason,
                generation = host.connectionGeneration(),
                userMessage = userMessage,
            ),
            context = "data_plane_lost/$reason",
            source = "e2e_inject/data_plane_lost",
            generation = host.connectionGeneration(),
        )
    }

    /**
     * ForceDisconnect has no payload, so the reason reaches the reducer only through the context
     * string.
     */
    fun reportForceDisconnectFromIngress(reason: String) {
        host.failFastIfMainThread("reportForceDisconnectFromIngress")
        host.dispatchVpnEvent(
            VpnEvent.ForceDisconnect,
            context = "force_disconnect/$reason",
            source = "e2e_inject/force_disconnect",
            generation = host.connectionGeneration(),
        )
    }

    /**
     * Dispatches with no server or generation inside the event; only the dispatch argument carries
     * the generation.
     */
    fun reportTransitionWatchdogExpired(reason: String) {
        host.failFastIfMainThread("reportTransitionWatchdogExpired")
        host.dispatchVpnEvent(
            VpnEvent.TransitionWatchdogExpired(reason = reason),
            context = "transition_watchdog/$reason",
            source = "e2e_inject/transition_watchdog",
            generation = host.connectionGeneration(),
        )
    }

    /**
     * Carries the generation both inside the event and as the dispatch argument, each read
     * separately.
     */
    fun reportKernelResidual(reason: String) {
        host.failFastIfMainThread("reportKernelResidual")
        host.dispatchVpnEvent(
            VpnEvent.KernelResidualDetected(reason = reason, generation = host.connectionGeneration()),
            context = "residual_purge/$reason",
            source = "e2e_inject/residual_purge",
            generation = host.connectionGeneration(),
        )
    }

    /**
     * Puts the connection into the paused no-network reconnect state
     * (RECONNECTING with isPaused=true) and reports it via PausedReconnectEntered.
     */
    fun injectNoNetworkAutoReconnect(reason: String) {
        // The main-thread check runs before the DEBUG check, so a main-thread call fails even in
        // release builds.
        host.failFastIfMainThread("e2eInjectNoNetworkAutoReconnect")
        if (!BuildConfig.DEBUG) {
            android.util.Log.w(TAG, "e2eInjectNoNetworkAutoReconnect ignored (non-DEBUG)")
            return
        }
        // A server is required because the Reconnecting state built below needs one.
        val server = host.currentServerOrNull()
        if (server == null) {
            android.util.Log.e(TAG,
                "[E2E_INJECT_NO_NETWORK_PAUSE] abort: no current server",
            )
            return
        }
        android.util.Log.e(TAG,
            "[E2E_INJECT_NO_NETWORK_PAUSE] reason=$reason",
        )
        // Both values are captured once, so the state and the event below agree on connectedAt and
        // generation.
        val preserveAt = host.connectionTimeMs()
        val gen = host.connectionGeneration()
        // The state is escalated first, and only then is PausedReconnectEntered dispatched to
        // report it. Both carry noNetwork = true.
        host.applyReconnectEscalation(
            next = VpnState.Reconnecting(
                server = server,
                attempt = 1,
                reason = "Waiting for network...",
                isPaused = true,
                connectedAt = preserveAt,
                noNetwork = true,
            ),
            detail = "no_network_auto_reconnect",
        )
        // The source is tagged sensor/ rather than e2e_inject/, as with the final event of the
        // other multi-step injectors.
        host.dispatchVpnEvent(
            VpnEvent.PausedReconnectEntered(
                reason = "no_network_auto_reconnect",
                noNetwork = true,
                generation = gen,
                server = server,
                connectedAt = preserveAt,
            ),
            context = "no_network_auto_reconnect",
            source = "sensor/no_network_auto_reconnect",
            generation = gen,
        )
    }

    /**
     * Replays Connected, then NetworkLost, then NetworkRestored, and only then
     * FastReconnectAttempt. The attempt therefore arrives after a loss-and-restore sequence within
     * one generation.
     */
    fun injectFastReconnect(reason: String) {
        host.failFastIfMainThread("e2eInjectFastReconnect")
        if (!BuildConfig.DEBUG) {
            android.util.Log.w(TAG, "e2eInjectFastReconnect ignored (non-DEBUG)")
            return
        }
        // Only the presence of a server is checked; its value is not passed to any event here.
        if (host.currentServerOrNull() == null) {
            android.util.Log.e(TAG, "[E2E_INJECT_FAST_RECONNECT] abort: no current server")
            return
        }
        android.util.Log.e(TAG, "[E2E_INJECT_FAST_RECONNECT] reason=$reason")
        val gen = host.connectionGeneration()
        // Seeding comes before the loss and restore events so they act on a connected state.
        seedInternalConnected("fast_reconnect", "e2e_inject/fast_reconnect", gen)
        host.dispatchVpnEvent(
            VpnEvent.NetworkLost,
            context = "fast_reconnect_precondition",
            source = "e2e_inject/fast_reconnect",
            generation = gen,
        )
        // The interface name is a fixed synthetic string, not a real interface.
        host.dispatchVpnEvent(
            VpnEvent.NetworkRestored(interfaceName = "e2e_inject/l5c2"),
            context = "fast_reconnect_precondition",
            source = "e2e_inject/fast_reconnect",
            generation = gen,
        )
        // Precondition events use source e2e_inject/fast_reconnect. The event under test uses
        // sensor/fast_reconnect.
        host.dispatchVpnEvent(
            VpnEvent.FastReconnectAttempt,
            context = "fast_reconnect",
            source = "sensor/fast_reconnect",
            generation = gen,
        )
    }

    /**
     * Seeds a verified connection and then dispatches a single DataPlaneHealAttempt carrying the
     * caller's reason and the captured generation.
     */
    fun injectRuntimeDataPlaneHeal(reason: String) {
        host.failFastIfMainThread("e2eInjectRuntimeDataPlaneHeal")
        if (!BuildConfig.DEBUG) {
            android.util.Log.w(TAG, "e2eInjectRuntimeDataPlaneHeal ignored (non-DEBUG)")
            return
        }
        if (host.currentServerOrNull() == null) {
            android.util.Log.e(TAG, "[E2E_INJECT_DP_HEAL] abort: no current server")
            return
        }
        android.util.Log.e(TAG, "[E2E_INJECT_DP_HEAL] reason=$reason")
        val gen = host.connectionGeneration()
        seedInternalConnected("dp_heal", "e2e_inject/dp_heal", gen)
        host.dispatchVpnEvent(
            VpnEvent.DataPlaneHealAttempt(reason = reason, generation = gen),
            context = "runtime_data_plane_heal",
            source = "sensor/dp_heal",
            generation = gen,
        )
    }

    /**
     * Unlike the other injectors, this one dispatches no events. It calls the host's restart
     * scheduler only after checking intent, stop and cancel flags and a Connected state.
     */
    fun injectScheduleTunnelRestartPreservingIntent(reason: String) {
        host.failFastIfMainThread("e2eInjectScheduleTunnelRestartPreservingIntent")
        if (!BuildConfig.DEBUG) {
            android.util.Log.w(TAG, "e2eInjectScheduleTunnelRestartPreservingIntent ignored (non-DEBUG)")
            return
        }
        // Aborts if intent is off, a stop was requested or the connection was cancelled. The log
        // line reads the three flags again.
        if (!host.vpnIntendedOn() || host.stopRequested() || host.connectionCancelled()) {
            android.util.Log.e(
                TAG,
                "[E2E_INJECT_SCHED_RESTART] abort: intended=${host.vpnIntendedOn()} stop=${host.stopRequested()} cancelled=${host.connectionCancelled()}",
            )
            return
        }
        val state = host.vpnState()
        // Only a Connected state passes. For example, a Reconnecting state aborts and logs its
        // simple class name.
        if (state !is VpnState.Connected) {
            android.util.Log.e(
                TAG,
                "[E2E_INJECT_SCHED_RESTART] abort: need Connected, got=${state::class.java.simpleName}",
            )
            return
        }
        // Prefers the host's current server and falls back to the server held by the Connected
        // state. It aborts only if both are null.
        val server = host.currentServerOrNull() ?: state.server
        if (server == null) {
            android.util.Log.e(TAG, "[E2E_INJECT_SCHED_RESTART] abort: no current server")
            return
        }
        // A blank or whitespace-only reason is replaced with a fixed default before it is logged
        // and passed on.
        val safeReason = reason.ifBlank { "honest layer B deadline" }
        android.util.Log.e(
            TAG,
            "[E2E_INJECT_SCHED_RESTART] reason=$safeReason from=Connected latch_via=schedule→arm",
        )
        host.scheduleTunnelRestartPreservingIntent(server, safeReason)
    }

    /**
     * Builds a paused state through events, checks that it really became paused, and only then
     * dispatches ActiveRecoveryUnpaused.
     */
    fun injectActiveRecoveryUnpause(reason: String) {
        host.failFastIfMainThread("e2eInjectActiveRecoveryUnpause")
        if (!BuildConfig.DEBUG) {
            android.util.Log.w(TAG, "e2eInjectActiveRecoveryUnpause ignored (non-DEBUG)")
            return
        }
        val server = host.currentServerOrNull()
        if (server == null) {
            android.util.Log.e(TAG, "[E2E_INJECT_UNPAUSE] abort: no current server")
            return
        }
        android.util.Log.e(TAG, "[E2E_INJECT_UNPAUSE] reason=$reason")
        val gen = host.connectionGeneration()
        // connectedAt is read before seeding, so the pause event keeps the connect time from
        // before the seed.
        val connectedAt = host.connectionTimeMs()
        seedInternalConnected("unpause", "e2e_inject/unpause", gen)
        host.dispatchVpnEvent(
            VpnEvent.PausedReconnectEntered(
                reason = "no_network_auto_reconnect",
                noNetwork = true,
                generation = gen,
                server = server,
                connectedAt = connectedAt,
            ),
            context = "unpause_precondition_pause",
            source = "e2e_inject/unpause",
            generation = gen,
        )
        // Reads the state right after the dispatch, so this check relies on the dispatch having
        // applied the event by the time it returns.
        val before = host.vpnState()
        // If the reducer did not land in a paused Reconnecting state, the unpause event is not
        // sent at all.
        if (!(before is VpnState.Reconnecting && before.isPaused)) {
            android.util.Log.e(TAG, "[E2E_INJECT_UNPAUSE] abort: not paused after seed (state=$before)")
            return
        }
        host.dispatchVpnEvent(
            VpnEvent.ActiveRecoveryUnpaused(reason = reason, generation = gen),
            context = "unpause_active_recovery",
            source = "sensor/unpause",
            generation = gen,
        )
    }

    /**
     * Seeds a verified connection and then dispatches RuntimeReconnectRestart with the caller's
     * reason.
     */
    fun injectRuntimeReconnectRestart(reason: String) {
        host.failFastIfMainThread("e2eInjectRuntimeReconnectRestart")
        if (!BuildConfig.DEBUG) {
            android.util.Log.w(TAG, "e2eInjectRuntimeReconnectRestart ignored (non-DEBUG)")
            return
        }
        if (host.currentServerOrNull() == null) {
            android.util.Log.e(TAG, "[E2E_INJECT_RESTART] abort: no current server")
            return
        }
        android.util.Log.e(TAG, "[E2E_INJECT_RESTART] reason=$reason")
        val gen = host.connectionGeneration()
        seedInternalConnected("restart", "e2e_inject/restart", gen)
        host.dispatchVpnEvent(
            VpnEvent.RuntimeReconnectRestart(reason = reason, generation = gen),
            context = "restart_tunnel",
            source = "sensor/restart",
            generation = gen,
        )
    }

    /**
     * Always reports the first attempt. The attempt ceiling is taken from the host at call time.
     */
    fun injectFailoverStarted(reason: String) {
        host.failFastIfMainThread("e2eInjectFailoverStarted")
        if (!BuildConfig.DEBUG) {
            android.util.Log.w(TAG, "e2eInjectFailoverStarted ignored (non-DEBUG)")
            return
        }
        if (host.currentServerOrNull() == null) {
            android.util.Log.e(TAG, "[E2E_INJECT_FAILOVER] abort: no current server")
            return
        }
        android.util.Log.e(TAG, "[E2E_INJECT_FAILOVER] reason=$reason")
        val gen = host.connectionGeneration()
        seedInternalConnected("failover", "e2e_inject/failover", gen)
        val maxAttempts = host.maxFailoverAttempts()
        host.dispatchVpnEvent(
            VpnEvent.FailoverStarted(
                attempt = 1,
                maxAttempts = maxAttempts,
                reason = reason,
                generation = gen,
            ),
            context = "failover",
            source = "sensor/failover",
            generation = gen,
        )
    }

    /**
     * No server check and no seeding happen here. The only precondition is an active network,
     * followed by a DataExchangeConfirmed event.
     */
    fun injectHandoverWifiAfterCellularDegrade(reason: String) {
        host.failFastIfMainThread("e2eInjectHandoverWifiAfterCellularDegrade")
        if (!BuildConfig.DEBUG) {
            android.util.Log.w(TAG, "e2eInjectHandoverWifiAfterCellularDegrade ignored (non-DEBUG)")
            return
        }
        val activeNet = host.activeNetworkForHandover()
        if (activeNet == null) {
            android.util.Log.e(TAG, "[E2E_INJECT_HANDOVER] abort: no active network")
            return
        }
        // iface goes into the handover event and the log. The network handle is stored on the
        // host.
        val (network, iface) = activeNet
        android.util.Log.e(TAG, "[E2E_INJECT_HANDOVER] reason=$reason interface=$iface")
        val gen = host.connectionGeneration()
        host.dispatchVpnEvent(
            VpnEvent.DataExchangeConfirmed,
            context = "handover_precondition",
            source = "e2e_inject/handover",
            generation = gen,
        )
        // The pending network is stored before the handover event is dispatched, so it is already
        // in place when that event is processed.
        host.setPendingHandoverNetwork(network)
        // The caller's reason appears only in the context string, not in the event.
        host.dispatchVpnEvent(
            VpnEvent.HandoverWifiAfterCellularDegrade(interfaceName = iface),
            context = "lte_to_wifi_after_degrade/$reason",
            source = "e2e_inject/handover",
            generation = gen,
        )
    }

    /**
     * Seeds a verified connection, dispatches NetworkLost, then reports DiscoveryFailed as a
     * non-network error on a connection that had been up.
     */
    fun injectDiscoveryFailedErrorPath(reason: String) {
        host.failFastIfMainThread("e2eInjectDiscoveryFailedErrorPath")
        if (!BuildConfig.DEBUG) {
            android.util.Log.w(TAG, "e2eInjectDiscoveryFailedErrorPath ignored (non-DEBUG)")
            return
        }
        if (host.currentServerOrNull() == null) {
            android.util.Log.e(TAG, "[E2E_INJECT_ERRORPATH_DISC] abort: no current server")
            return
        }
        // The reason is embedded after a fixed prefix. For example, reason x yields
        // e2e_inject/as71a/x as the DiscoveryFailed reason.
        val syntheticTag = "e2e_inject/as71a/$reason"
        android.util.Log.e(TAG, "[E2E_INJECT_ERRORPATH_DISC] reason=$reason")
        val gen = host.connectionGeneration()
        seedInternalConnected("errorpath_disc", "e2e_inject/errorpath_disc", gen)
        host.dispatchVpnEvent(
            VpnEvent.NetworkLost,
            context = "errorpath_disc_precondition",
            source = "e2e_inject/errorpath_disc",
            generation = gen,
        )
        host.dispatchVpnEvent(
            VpnEvent.DiscoveryFailed(
                reason = syntheticTag,
                isNetworkError = false,
                wasConnected = true,
            ),
            context = "errorpath_discovery_failed",
            source = "sensor/errorpath_disc",
            generation = gen,
        )
    }

    /**
     * Needs no server and dispatches no event. It hands a tagged detail string straight to the
     * host's auth-failure handling.
     */
    fun injectAuthFailedRecovery(reason: String) {
        host.failFastIfMainThread("e2eInjectAuthFailedRecovery")
        if (!BuildConfig.DEBUG) {
            android.util.Log.w(TAG, "e2eInjectAuthFailedRecovery ignored (non-DEBUG)")
            return
        }
        android.util.Log.e(TAG, "[E2E_INJECT_AUTH_FAIL_RECOVERY] reason=$reason")
        // For reason x the detail passed on is e2e_inject/auth_fail_doze:x.
        val syntheticTag = "e2e_inject/auth_fail_doze:$reason"
        host.handleAuthFailedError(syntheticTag)
    }

    /**
     * Dispatches no event. Any effect comes from how the host handles the appended log line.
     */
    fun injectSingBoxFatalDiscoveryLine(reason: String) {
        host.failFastIfMainThread("e2eInjectSingBoxFatalDiscoveryLine")
        if (!BuildConfig.DEBUG) {
            android.util.Log.w(TAG, "e2eInjectSingBoxFatalDiscoveryLine ignored (non-DEBUG)")
            return
        }
        // The caller's reason is appended at the end of a fixed line text, so the start of the
        // line is the same on every call.
        val line = "[hysteria2-lb] all backends failed: e2e_inject/fatal_disc/$reason"
        android.util.Log.e(
            TAG,
            "[E2E_INJECT_SINGBOX_FATAL_DISC] reason=$reason line=$line",
        )
        host.appendSingBoxLogLineForTest(line)
    }

    /**
     * Same pattern as the previous injector, using a different fixed line text.
     */
    fun injectSingBoxH1r2bAggregateFatalDiscoveryLine(reason: String) {
        host.failFastIfMainThread("e2eInjectSingBoxH1r2bAggregateFatalDiscoveryLine")
        if (!BuildConfig.DEBUG) {
            android.util.Log.w(TAG, "e2eInjectSingBoxH1r2bAggregateFatalDiscoveryLine ignored (non-DEBUG)")
            return
        }
        val line = "outbound/urltest[proxy]: Initial discovery failed: e2e_inject/h1r2b_aggregate/$reason"
        android.util.Log.e(
            TAG,
            "[E2E_INJECT_SINGBOX_H1R2B_AGGREGATE] reason=$reason line=$line",
        )
        host.appendSingBoxLogLineForTest(line)
    }

    /**
     * Calls the host's preserving force-disconnect directly.
     */
    fun injectForceDisconnectPreserve(reason: String) {
        host.failFastIfMainThread("e2eInjectForceDisconnectPreserve")
        if (!BuildConfig.DEBUG) {
            android.util.Log.w(TAG, "e2eInjectForceDisconnectPreserve ignored (non-DEBUG)")
            return
        }
        android.util.Log.e(
            TAG,
            "[E2E_INJECT_FORCE_DISCONNECT_PRESERVE] reason=$reason",
        )
        host.forceDisconnectPreserve()
        // Intent is logged after the call, so the log shows whether intent survived the
        // disconnect.
        android.util.Log.e(
            TAG,
            "[E2E_INJECT_FORCE_DISCONNECT_PRESERVE] done intended=${host.vpnIntendedOn()}",
        )
    }

    /**
     * Drives the host's transient-failure pause path with a synthetic timeout error. For reasons
     * marked pause_stale, it also cancels the reconnect worker afterwards.
     */
    suspend fun injectLaw4PausedHold(reason: String) {
        host.failFastIfMainThread("e2eInjectLaw4PausedHold")
        if (!BuildConfig.DEBUG) {
            android.util.Log.w(TAG, "e2eInjectLaw4PausedHold ignored (non-DEBUG)")
            return
        }
        android.util.Log.e(TAG, "[E2E_INJECT_LAW4_PAUSED_HOLD] reason=$reason")
        // Case-insensitive substring test. For example, x_PAUSE_STALE_y gives true, while
        // pause_fresh gives false.
        val scheduledReconnect = reason.contains("pause_stale", ignoreCase = true)
        // The same flag decides both deferAutoReconnect here and the worker cancel below.
        val pivoted = host.enterPausedReconnectAfterTransientFailure(
            server = host.currentServerOrNull(),
            vpnError = VpnError.ConnectionTimeout(timeoutSeconds = 15),
            reason = "e2e_inject/law4_paused_hold/$reason",
            deferAutoReconnect = scheduledReconnect,
        )
        // Runs whether or not the pause pivot succeeded, and its result is not checked.
        host.ensureKernelReleasedForPausedRecovery("e2e_inject/law4_skip_tear/$reason")
        // The worker is cancelled only after the pause and kernel release have both been
        // requested.
        if (scheduledReconnect) {
            host.cancelVpnReconnectWorker()
            android.util.Log.e(
                TAG,
                "[E2E_INJECT_LAW4_PAUSED_HOLD] pause_stale_wall_defer_nrm wall_owns_wait=true",
            )
        }
        android.util.Log.e(
            TAG,
            "[E2E_INJECT_LAW4_PAUSED_HOLD] done pivoted=$pivoted intended=${host.vpnIntendedOn()}",
        )
    }

    /**
     * Delegates to the host's DNS degradation handler, with the reason embedded after a fixed
     * prefix.
     */
    suspend fun injectDnsPathDegraded(reason: String) {
        host.failFastIfMainThread("e2eInjectDnsPathDegraded")
        if (!BuildConfig.DEBUG) {
            android.util.Log.w(TAG, "e2eInjectDnsPathDegraded ignored (non-DEBUG)")
            return
        }
        android.util.Log.e(TAG, "[E2E_INJECT_DNS_PATH_DEGRADED] reason=$reason")
        host.onDnsPathDegraded("e2e_inject/dns_path_degraded/$reason")
        // Intent is logged after the handler returns, to show whether it was kept.
        android.util.Log.e(
            TAG,
            "[E2E_INJECT_DNS_PATH_DEGRADED] done intended=${host.vpnIntendedOn()}",
        )
    }

    /**
     * Simulates a service stop that is not an external revoke. Recovery is armed only when intent
     * was on before the stop and the user-off latch is not set.
     */
    suspend fun injectMagAPrimeUnexpectedServiceStopped(reason: String) {
        host.failFastIfMainThread("e2eInjectMagAPrimeUnexpectedServiceStopped")
        if (!BuildConfig.DEBUG) {
            android.util.Log.w(TAG, "e2eInjectMagAPrimeUnexpectedServiceStopped ignored (non-DEBUG)")
            return
        }
        android.util.Log.e(
            TAG,
            "[E2E_INJECT_MAG_APRIME_SERVICE_STOPPED] reason=$reason",
        )
        // Any observed external revoke is cleared before the dispatch, so nothing left from an
        // earlier revoke is still recorded as observed when this stop is handled.
        host.clearExternalRevokeObserved("e2e_inject_mag_aprime_death")
        // Captured before the dispatch, so the event and the recovery check use the intent from
        // before the stop.
        val intendedBeforeStop = host.vpnIntendedOn() && !host.connectionCancelled()
        val accepted = host.dispatchVpnEvent(
            VpnEvent.ServiceStopped(
                connectInFlight = false,
                externallyRevoked = false,
                intentOn = intendedBeforeStop,
                userOff = host.userOffLatch(),
            ),
            context = "e2e_inject/mag_aprime_unexpected_death/$reason",
            source = "e2e_inject/mag_aprime_service_stopped",
            generation = host.connectionGeneration(),
        )
        // The user-off latch is read again here, after the dispatch. A latch set while the event
        // was handled therefore blocks recovery.
        if (intendedBeforeStop && !host.userOffLatch()) {
            host.armServiceDestroyedRecovery("e2e_inject/mag_aprime_unexpected_death/$reason")
        }
        android.util.Log.e(
            TAG,
            "[E2E_INJECT_MAG_APRIME_SERVICE_STOPPED] done accepted=$accepted intended=${host.vpnIntendedOn()} state=${host.vpnState()::class.java.simpleName} externallyRevoked=false",
        )
    }

    /**
     * Simulates a service stop caused by an external revoke. Unlike the previous injector, it arms
     * recovery unconditionally.
     */
    suspend fun injectMagAPrimeExternalRevokeServiceStopped(reason: String) {
        host.failFastIfMainThread("e2eInjectMagAPrimeExternalRevokeServiceStopped")
        if (!BuildConfig.DEBUG) {
            android.util.Log.w(TAG, "e2eInjectMagAPrimeExternalRevokeServiceStopped ignored (non-DEBUG)")
            return
        }
        android.util.Log.e(
            TAG,
            "[E2E_INJECT_MAG_APRIME_REVOKE] reason=$reason",
        )
        // Record the external revoke as observed before dispatching the reducer event.
        host.onExternalRevokeObserved()
        // Read after the revoke is marked as observed but before the stop event is dispatched.
        val intendedBeforeStop = host.vpnIntendedOn() && !host.connectionCancelled()
        val accepted = host.dispatchVpnEvent(
            VpnEvent.ServiceStopped(
                connectInFlight = false,
                externallyRevoked = true,
                intentOn = intendedBeforeStop,
                userOff = host.userOffLatch(),
            ),
            context = "e2e_inject/mag_aprime_revoke/$reason",
            source = "e2e_inject/mag_aprime_revoke",
            generation = host.connectionGeneration(),
        )
        // Recovery is armed without checking intent or the user-off latch.
        host.armServiceDestroyedRecovery("e2e_inject/mag_aprime_revoke/$reason")
        // The observation is cleared only after the event and the recovery arming, and is labelled
        // as consumed.
        host.clearExternalRevokeObserved("e2e_inject_mag_aprime_revoke_consumed")
        android.util.Log.e(
            TAG,
            "[E2E_INJECT_MAG_APRIME_REVOKE] done accepted=$accepted intended=${host.vpnIntendedOn()} state=${host.vpnState()::class.java.simpleName} externallyRevoked=true",
        )
    }

    /**
     * Feeds a synthetic NetworkBlocked error into the pause path with auto-reconnect not deferred,
     * then logs the resulting pause reason.
     */
    suspend fun injectFcBg06NetBlocked(reason: String) {
        host.failFastIfMainThread("e2eInjectFcBg06NetBlocked")
        if (!BuildConfig.DEBUG) {
            android.util.Log.w(TAG, "e2eInjectFcBg06NetBlocked ignored (non-DEBUG)")
            return
        }
        android.util.Log.e(TAG, "[E2E_INJECT_FC_BG06_NET_BLOCKED] reason=$reason")
        val pivoted = host.enterPausedReconnectAfterTransientFailure(
            server = host.currentServerOrNull(),
            vpnError = VpnError.NetworkBlocked(
                server = "e2e-fc-bg06",
                details = reason,
            ),
            reason = "e2e_inject/fc_bg06_net_blocked/$reason",
            deferAutoReconnect = false,
        )
        // Null when the resulting state is not Reconnecting, in which case the log shows
        // pauseReason=null.
        val paused = host.vpnState() as? VpnState.Reconnecting
        android.util.Log.e(
            TAG,
            "[E2E_INJECT_FC_BG06_NET_BLOCKED] done pivoted=$pivoted intended=${host.vpnIntendedOn()} pauseReason=${paused?.pauseReason} state=${host.vpnState()::class.java.simpleName}",
        )
    }

    /**
     * Forces a URL-test re-probe of the group tagged proxy while intent is on, and logs the
     * selected outbound before and after.
     */
    suspend fun injectFcBg05ProtocolGrace(reason: String) {
        host.failFastIfMainThread("e2eInjectFcBg05ProtocolGrace")
        if (!BuildConfig.DEBUG) {
            android.util.Log.w(TAG, "e2eInjectFcBg05ProtocolGrace ignored (non-DEBUG)")
            return
        }
        android.util.Log.e(TAG, "[E2E_INJECT_FC_BG05_PROTOCOL_GRACE] reason=$reason")
        val dual = host.dualProtocolEnabledOrFalse()
        val before = host.currentSelectedOutboundOrNull()
        android.util.Log.e(
            TAG,
            "[E2E_INJECT_FC_BG05_PROTOCOL_GRACE] dual=$dual before=$before intended=${host.vpnIntendedOn()} state=${host.vpnState()::class.java.simpleName}",
        )
        // Checked after the before-snapshot is logged, so an aborted run still records the
        // starting values.
        if (!host.vpnIntendedOn() || host.connectionCancelled()) {
            android.util.Log.e(TAG, "[E2E_INJECT_FC_BG05_PROTOCOL_GRACE] abort: intent off")
            return
        }
        host.connectionLoggerInfo("Trying alternate protocol...")
        // The re-probe's result is ignored. Any switch is judged only by comparing outbounds.
        host.forceUrlTestReprobe("proxy")
        // A suspending wait of 3000 ms, not a thread block, which gives the re-probe time before
        // the outbound is read again.
        delay(3000L)
        val after = host.currentSelectedOutboundOrNull()
        android.util.Log.e(
            TAG,
            "[E2E_INJECT_FC_BG05_PROTOCOL_GRACE] done dual=$dual before=$before after=$after intended=${host.vpnIntendedOn()} state=${host.vpnState()::class.java.simpleName}",
        )
    }

    /**
     * Seeds an H2 + data-plane-verified Connected fact through reducer events,
     * without starting the tunnel itself.
     */
    private fun seedInternalConnected(reason: String, source: String, generation: Long) {
        // The Hysteria2 connection event goes first and data-plane verification second, both in
        // the caller's generation. The backend address is a synthetic string built from the
        // reason.
        host.dispatchVpnEvent(
            VpnEvent.Hysteria2Connected(backendAddress = "e2e_inject/$reason", generation = generation),
            context = "${reason}_seed_h2",
            source = source,
            generation = generation,
        )
        // Context suffixes _seed_h2 and _seed_dpv tell the two seed dispatches apart in traces.
        host.dispatchVpnEvent(
            VpnEvent.DataPlaneVerified(source = source, generation = generation),
            context = "${reason}_seed_dpv",
            source = source,
            generation = generation,
        )
    }

    private companion object {
        /**
         * The single tag shared by every log call in this class.
         */
        const val TAG = "DradeDex.VpnConnMgr"
    }
}
