/*
 * Resolves a discovery attempt to SUCCESS, FAILED or TIMEOUT using the manager's shared flags and
 * its discoverySignal. Flags that are already set return at once, before any wait; otherwise the
 * signal is awaited under a timeout. Cancellation is checked again afterwards, so it overrides
 * whatever the signal delivered.
 */
package pro.dradedex.app.service

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.withTimeoutOrNull
import pro.dradedex.app.service.VpnConnectionManager.DiscoveryResult

private const val TAG = "DradeDex.VpnConnMgr"

/**
 * Waits up to [timeout] ms for a discovery outcome signal.
 */
internal suspend fun VpnConnectionManager.waitForDiscoveryResult(timeout: Long): DiscoveryResult {
        Log.d(TAG, "waitForDiscoveryResult: waiting up to ${timeout}ms for discovery...")
        val startTime = System.currentTimeMillis()

        // Check if already resolved before we even start waiting
        if (connectionCancelled) return DiscoveryResult.FAILED
        // Failure is checked before success, so if both flags are set the result is FAILED.
        if (discoveryFailed) return DiscoveryResult.FAILED
        if (discoverySucceeded) return DiscoveryResult.SUCCESS

        // withTimeoutOrNull yields null when the timeout expires, and that null lands in the else
        // branch below.
        val result = withTimeoutOrNull(timeout) {
            discoverySignal.await()
        }

        val elapsed = System.currentTimeMillis() - startTime

        // Check cancellation after await
        if (connectionCancelled) {
            Log.d(TAG, "waitForDiscoveryResult: connection cancelled, aborting wait")
            return DiscoveryResult.FAILED
        }

        return when (result) {
            DiscoveryResult.SUCCESS -> {
                Log.d(TAG, "waitForDiscoveryResult: discovery SUCCEEDED after ${elapsed}ms")
                DiscoveryResult.SUCCESS
            }
            DiscoveryResult.FAILED -> {
                Log.d(TAG, "waitForDiscoveryResult: discovery FAILED after ${elapsed}ms")
                DiscoveryResult.FAILED
            }
            else -> {
                // Covers the null from an expired timeout as well as any other signalled value.
                SentryLogcatAdapter.w(TAG, "waitForDiscoveryResult: TIMEOUT after ${elapsed}ms, no result received")
                DiscoveryResult.TIMEOUT
            }
        }
}
