/*
 * Handles one engine service alert by emitting it as a connection event, then deciding how a start
 * or create failure ends. With a current server, handleStartFailureResidual snapshots TUN
 * ownership first. It then either skips the purge under keep-protection, or purges the residue and
 * asks the kill-switch gate whether to stop. Alerts that carry a message go through a cascade in
 * this order: channel death, network-like text, transient pivot, paused publish under intent ON,
 * and finally the fail-closed terminal error.
 */
package pro.dradedex.app.service

import android.util.Log
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.constant.Alert
import io.nekohasekai.sfa.database.Settings
import io.sentry.android.core.SentryLogcatAdapter
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.VpnError
import pro.dradedex.app.domain.model.VpnPauseReason
import pro.dradedex.app.service.statemachine.SmClusterCutover
import pro.dradedex.app.service.statemachine.VpnEvent

internal class ServiceAlertCoroutine(
    private val manager: VpnConnectionManager,
    private val type: Int,
    private val message: String?,
) {
    /**
     * Returns true only when the kill-switch gate blocks the connect, which makes run stop. It
     * returns false when keep-protection skips the purge and when the snapshot shows no residual.
     */
    @Suppress("UNUSED_VARIABLE")
    private suspend fun handleStartFailureResidual(server: Server): Boolean {
        var killSwitchBlocked = false
        // The snapshot is taken before any purge, so the keep-protection check and the residual
        // check both see the same pre-alert view.
        val snap = manager.tunOwnershipSupervisor.snapshot("service_alert_pre")
        // Keep-protection session: armed, or the engine is gone while an internal restart
        // is in progress; only considered when the cutover flag is on.
        val keepProtectionActive =
            SmClusterCutover.stopEngineKeepProtectionEnabled &&
                (
                    BoxService.isEngineKeepProtectionSessionArmed() ||
                        (manager.internalReconnectInProgress && BoxService.isEngineGoneKeepProtection())
                )
        // Skip the purge only while keep-protection holds a live VPN residual; otherwise fall
        // through to the normal start-failure purge/reconcile path.
        val keepProtectionSkipPurge =
            keepProtectionActive && (snap.hasKernelVpnResidual || snap.hasRuntimeHandle)
        if (keepProtectionSkipPurge) {
            Log.i(
                "DradeDex.VpnConnMgr",
                "[WP5.1] skip service_alert start_failure purge — keep-protection session (kept TUN; midRestart=${manager.internalReconnectInProgress} armed=${BoxService.isEngineKeepProtectionSessionArmed()})",
            )
            // Fall through to the message/publish block — only the purge is gated.
            return false
        } else {
            // Without keep-protection, a purge is attempted only if the snapshot reports a kernel
            // VPN residual or a runtime handle.
            if (snap.hasKernelVpnResidual || snap.hasRuntimeHandle) {
                val gatePurge =
                    runCatching {
                        // A failing purge becomes null instead of throwing, so the gate still runs
                        // and receives no purge result.
                        manager.purgeConnectFailureKernelResidualFast("service_alert/start_failure")
                    }.getOrNull()
                // The gate gets the same reason string as the purge, together with the current
                // server, and its answer becomes this method's result.
                killSwitchBlocked =
                    manager.abortConnectOnKernelResidualGate(
                        reason = "service_alert/start_failure",
                        purgeResult = gatePurge,
                        server = server,
                        reconnectEvent = "service_alert",
                        allowRecoveryMetaEmit = true,
                        presampled = true,
                    )
                return killSwitchBlocked
            }
            return false
        }
    }

    /**
     * The alert is always emitted first, even for unknown types or a null message, which is sent
     * as an empty string.
     */
    suspend fun run() {
        manager._connectionEvents.emit(
            ConnectionEvent.Alert(
                type = type,
                message = message ?: "",
            ),
        )
        // getOrNull maps the integer type by ordinal, so an out-of-range type gives null and
        // matches neither StartService nor CreateService.
        val alert = Alert.entries.getOrNull(type)
        val current = manager._currentServer.value
        if (current != null &&
            (
                alert == Alert.StartService ||
                    alert == Alert.CreateService
            )
        ) {
            // A blocked kill-switch gate ends handling here. Otherwise the message checks below
            // still run.
            if (handleStartFailureResidual(current)) return
        }
        // Non-start alerts, and start or create alerts without a message, finish here after the
        // emit and any residual handling.
        if ((alert != Alert.StartService && alert != Alert.CreateService) || message == null) {
            return
        }
        // Fatal-service path for start/create alerts that carry a message.
        val error = VpnError.fromException(Exception(message))
        // Matching is by case-insensitive substring. For example, "dial tcp: i/o timeout" counts
        // as recoverable through "timeout".
        val isRecoverableNetworkError =
            message.contains("context deadline exceeded", ignoreCase = true) ||
                message.contains("timeout", ignoreCase = true) ||
                message.contains("no address associated", ignoreCase = true) ||
                message.contains("UnknownHostException", ignoreCase = true) ||
                message.contains("connection refused", ignoreCase = true) ||
                message.contains("network is unreachable", ignoreCase = true)
        // A cancelled or closed channel during start is held as recovery under intent ON.
        val isTransportChannelDeath =
            message.contains("Channel was cancelled", ignoreCase = true) ||
                message.contains("Channel was closed", ignoreCase = true)

        // Channel death is checked before the network phrases. If its pivot refuses, control falls
        // through to the later checks instead of returning.
        if (isTransportChannelDeath && Settings.vpnIntendedOn && !manager.connectionCancelled) {
            SentryLogcatAdapter.w(
                "DradeDex.VpnConnMgr",
                "onServiceAlert: channel_dead during start — hold intended session (no terminal Error), arm auto-reconnect",
            )
            manager.connectionLogger.warning(
                null,
                "Service start cancelled — waiting to auto-reconnect",
                message,
            )
            val channelPivoted =
                manager.pivotToPausedRecoveryIfTransient(
                    manager._currentServer.value,
                    VpnError.DiscoveryFailed(message),
                    "onServiceAlert/channel_dead",
                )
            if (channelPivoted) return
        }

        // A refused channel-death message can also arrive here if its text contains one of the
        // network phrases.
        if (isRecoverableNetworkError && Settings.vpnIntendedOn && !manager.connectionCancelled) {
            // Network-related failure under intent ON: paused recovery instead of Error.
            SentryLogcatAdapter.w(
                "DradeDex.VpnConnMgr",
                "onServiceAlert: network-related failure during Doze recovery — paused recovery (Worker/NRM) instead of Error",
            )
            manager.connectionLogger.warning(
                null,
                "Service alert: network timeout, entering recovery mode",
            )
            manager.projectPausedRecoveryWhileIntentOn(
                "service_alert_network_timeout",
                VpnPauseReason.NO_NETWORK,
                false,
            )
            return
        }

        SentryLogcatAdapter.w(
            "DradeDex.VpnConnMgr",
            "onServiceAlert: fatal service error -> ${error.code}: ${error.technicalMessage}",
        )
        // Errors that do not clear the intent try the paused-recovery pivot first.
        if (!manager.isIntentClearingError(error)) {
            // A successful transient pivot returns before the intent-ON paused publish is tried.
            if (manager.pivotToPausedRecoveryIfTransient(
                    manager._currentServer.value,
                    error,
                    "onServiceAlert transport: ${error.code}",
                )
            ) {
                return
            }
        }
        // This branch is reached when the pivot refused, and it is skipped for intent-clearing
        // errors. userOffLatch lets a user-off request override the paused hold.
        if (!manager.isIntentClearingError(error) &&
            Settings.vpnIntendedOn &&
            !manager.userOffLatch
        ) {
            // Pivot refused under intent ON: publish the paused state instead of an Error.
            manager.clearSpuriousConnectionCancelledForSystemAbort("service_alert_fatal")
            SentryLogcatAdapter.w(
                "DradeDex.VpnConnMgr",
                "onServiceAlert: pivot refused under intent ON — sync publishPaused code=${error.code}",
            )
            // noNetwork follows the current network availability, while the pause reason here is
            // always TRANSIENT_CONNECT.
            manager.publishPausedReconnectStateAfterTeardown(
                server = manager._currentServer.value,
                noNetwork = !manager.isNetworkAvailable,
                skipProactiveHeal = true,
                pauseReason = VpnPauseReason.TRANSIENT_CONNECT,
                reasonTag = "service_alert_fatal",
            )
            return
        }
        // Intent-clearing error, intent OFF or user-off latch: terminal error path.
        manager.applyIntentForTerminalError(error, error.code)
        // The fail-closed event carries the error, the current server and the current connection
        // generation.
        manager.dispatchVpnEvent(
            VpnEvent.ErrorPathFailclosed(
                "service_alert_fatal",
                error,
                manager._currentServer.value,
            ),
            "service_alert_fatal",
            "sensor/error_path_failclosed",
            manager.connectionGeneration,
        )
    }
}
