package pro.dradedex.app.service

import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.atomic.AtomicReference

private const val TAG = "DradeDex.VpnConnMgr"

/**
 * Hard teardown run by `forceDisconnect`.
 *
 * Each step records its name in `lastStep` before it runs, ending with
 * `done`. Steps in order:
 *
 * 1. `ladder`            — execute hard teardown ladder
 * 2. `invalidate_cache`  — invalidate the kernel signal cache
 * 3. `sustained_purge`   — purge the sustained disconnect kernel footprint
 */
internal suspend fun VpnConnectionManager.forceDisconnectTeardown(lastStep: AtomicReference<String>) {
    // lastStep is set before each log and call, so a caller reading it after a throw or hang sees
    // the step that did not finish; "done" is only reached if all three return.
    lastStep.set("ladder")
    SentryLogcatAdapter.e(TAG, ConnectingStuckAbortContinuationProbe.hardTeardownStep("forceDisconnect", "ladder"))
    executeHardTeardownLadder("forceDisconnect", false)
    lastStep.set("invalidate_cache")
    SentryLogcatAdapter.e(TAG, ConnectingStuckAbortContinuationProbe.hardTeardownStep("forceDisconnect", "invalidate_cache"))
    // Runs after the ladder so the cache is not refilled with signals from the tunnel being torn
    // down.
    tunOwnershipSupervisor.invalidateKernelSignalCache()
    lastStep.set("sustained_purge")
    SentryLogcatAdapter.e(TAG, ConnectingStuckAbortContinuationProbe.hardTeardownStep("forceDisconnect", "sustained_purge"))
    purgeSustainedDisconnectKernelFootprint(reason = "force_disconnect/teardown")
    lastStep.set("done")
}
