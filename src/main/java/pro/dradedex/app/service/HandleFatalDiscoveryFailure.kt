package pro.dradedex.app.service

import android.util.Log
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.database.Settings
import io.sentry.android.core.SentryLogcatAdapter
import pro.dradedex.app.domain.model.VpnError
import pro.dradedex.app.domain.model.VpnPauseReason
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.service.statemachine.VpnEvent

private const val TAG = "DradeDex.VpnConnMgr"

/**
 * Terminal discovery failure. Closes the TUN and stops BoxService, then
 * either fails over, pivots to paused recovery, or shows the Error state.
 *
 * [forGeneration]: the connection generation that triggered this error;
 * the call is ignored once the generation has moved on.
 */
internal suspend fun VpnConnectionManager.handleFatalDiscoveryFailure(forGeneration: Long) {
    // Checked before any teardown so a stale event cannot close the TUN of a newer connection.
    if (forGeneration != connectionGeneration) {
        Log.d(TAG, "handleFatalDiscoveryFailure: STALE (async) (event gen=$forGeneration, current=$connectionGeneration)")
        return
    }

    // Close the TUN and stop BoxService before surfacing the error.
    try {
        // The TUN is closed before stop() so traffic stops even if the service stop hangs or
        // throws.
        BoxService.forceCloseTun("disc failure immediate")
        Settings.startedByUser = false
        BoxService.stop()
        Log.i(TAG, "[OK] BoxService.stop() called, waiting for cleanup...")
        // A timeout after 5000 ms only logs a warning; handling continues as if stopped.
        val stopped = waitForServiceStop(5000)
        if (stopped) {
            Log.i(TAG, "[OK] BoxService stopped successfully after discovery failure")
        } else {
            SentryLogcatAdapter.w(TAG, "[WARN] BoxService stop timeout after fatal discovery failure")
        }
    } catch (e: Exception) {
        SentryLogcatAdapter.e(TAG, "Failed to stop BoxService: ${e.message}")
        // On exception the TUN is closed again as a fallback, since stop() may not have run.
        BoxService.forceCloseTun("disc failure exception")
    }

    // Re-check generation AFTER async operations.
    if (forGeneration != connectionGeneration) {
        Log.d(TAG, "handleFatalDiscoveryFailure: generation changed during async work " +
            "(event=$forGeneration, now=$connectionGeneration) -- aborting Error state")
        return
    }
    // Abort if the connection was cancelled or another state took over meanwhile.
    val stateAfter = _vpnState.value
    if (connectionCancelled ||
        stateAfter is VpnState.Disconnecting ||
        stateAfter is VpnState.Connected ||
        stateAfter is VpnState.Connecting ||
        stateAfter is VpnState.Reconnecting
    ) {
        Log.d(
            TAG,
            "handleFatalDiscoveryFailure: aborting Error state -- cancelled=$connectionCancelled, state=${stateAfter.javaClass.simpleName}",
        )
        return
    }

    // If the backend reports a device limit / block, surface it directly
    // instead of a generic discovery failure.
    val deviceLimitError = checkDeviceLimitFromApi()
    val reason = discoveryFailureReason
    val isNxdomain = reason != null && reason.contains("NXDOMAIN", ignoreCase = true)
    val cause =
        deviceLimitError
            ?: if (isNxdomain) {
                // Only hostnames under dradedex.pro are extracted; if none matches, the hostname is
                // empty.
                val domainRegex = Regex("[\\w.-]+\\.vpnmesh\\.pro")
                val hostname = domainRegex.find(reason ?: "")?.value ?: ""
                VpnError.DnsResolutionFailed(hostname, reason ?: "NXDOMAIN")
            } else {
                VpnError.DiscoveryFailed(reason ?: "connection error")
            }
    val errorCode =
        when {
            // A device limit or block from the API takes priority over the discovery reason for
            // both cause and code.
            deviceLimitError is VpnError.DeviceLimitExceeded -> "DEV_LIMIT"
            deviceLimitError is VpnError.DeviceBlocked -> "DEV_BLOCKED"
            deviceLimitError != null -> "AUTH_FAILED"
            isNxdomain -> "DISC_DNS_FAILED"
            else -> "DISC_FAILED"
        }

    // Failover is tried only for generic discovery failures; device limit and NXDOMAIN fall
    // through without it.
    if (deviceLimitError == null && !isNxdomain) {
        if (attemptServerFailover(
                errorCode = "DISC_FAILED",
                cause = cause,
                pausedRecoveryLogCode = errorCode,
            )
        ) {
            return
        }
    } else if (isNxdomain) {
        // No failover for NXDOMAIN: the LB returned a bad DNS record.
        SentryLogcatAdapter.w(TAG, "[FAILOVER] Skipping failover for NXDOMAIN -- LB returned bad DNS record, retrying is futile")
    }

    connectionLogger.endSession(cause)
    // Device limit errors skip paused recovery, since reconnecting would hit the same limit.
    if (deviceLimitError == null) {
        if (pivotToPausedRecoveryIfTransient(
                server = _currentServer.value,
                vpnError = cause,
                reason = "fatal discovery $errorCode -> paused recovery",
            )
        ) {
            return
        }
    }
    // With intent still ON and no user-off latch, a paused state is published instead of Error, so
    // the tunnel retries rather than stopping.
    if (deviceLimitError == null && Settings.vpnIntendedOn && !userOffLatch) {
        clearSpuriousConnectionCancelledForSystemAbort("fatal_discovery")
        SentryLogcatAdapter.w(
            TAG,
            "fatal_discovery: pivot refused under intent ON — sync publishPaused code=$errorCode",
        )
        publishPausedReconnectStateAfterTeardown(
            server = _currentServer.value,
            noNetwork = !isNetworkAvailable(),
            skipProactiveHeal = true,
            pauseReason = VpnPauseReason.TRANSIENT_CONNECT,
            reasonTag = "fatal_discovery",
        )
        return
    }
    // Reached only for device limit errors or when intent is off; intent is applied before the
    // state event so the Error is not overridden.
    applyIntentForTerminalError(cause, errorCode)
    dispatchVpnEvent(
        VpnEvent.ErrorPathFailclosed("fatal_discovery", cause, _currentServer.value),
        "fatal_discovery",
        "sensor/error_path_failclosed",
        connectionGeneration,
    )
    _connectionEvents.emit(ConnectionEvent.Error(cause.userMessage))
}
