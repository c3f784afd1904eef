package pro.dradedex.app.service

import android.util.Log
import io.nekohasekai.libbox.Libbox
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "DradeDex.VpnConnMgr"

/**
 * Forces a re-probe of an urltest group through a standalone libbox
 * command client.
 *
 * Best-effort: any failure is logged and reported as false.
 *
 * @return true if the command client call returned without error
 */
internal suspend fun forceUrlTestReprobe(groupTag: String): Boolean = withContext(Dispatchers.IO) {
    try {
        // A standalone client is created per call instead of reusing a connected one; any
        // Throwable, including errors from libbox, ends up as false.
        Libbox.newStandaloneCommandClient().urlTest(groupTag)
        Log.i(TAG, "[PROTOCOL] urltest re-probe forced for group=$groupTag")
        true
    } catch (e: Throwable) {
        // Only the message is logged, so a null message logs as "null" with no stack trace.
        SentryLogcatAdapter.w(TAG, "[PROTOCOL] forceUrlTestReprobe failed: ${e.message}")
        false
    }
}
