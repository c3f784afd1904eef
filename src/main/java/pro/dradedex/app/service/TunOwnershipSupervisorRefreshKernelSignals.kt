/*
 * Launches refreshKernelSignalsFromProbe in a new main-dispatcher coroutine and returns
 * immediately, without waiting for it to finish.
 */
package pro.dradedex.app.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs [refreshKernelSignalsFromProbe] on the main thread.
 */
internal fun TunOwnershipSupervisor.refreshKernelSignalsOnMainThread() {
    CoroutineScope(Dispatchers.Main).launch {
        refreshKernelSignalsFromProbe()
    }
}
