package pro.dradedex.app.service

import io.sentry.android.core.SentryLogcatAdapter
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Last-resort handler for coroutine exceptions that escape the manager's scope: logs them and
 * reports them to Sentry.
 */
class ConnectionManagerExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    /**
     * Runs only for uncaught failures of launch-style coroutines whose context carries this
     * element; async failures surface through await instead.
     */
    override fun handleException(context: kotlin.coroutines.CoroutineContext, exception: Throwable) {
        SentryLogcatAdapter.e(
            "DradeDex.VpnConnMgr",
            "Unhandled coroutine exception in VpnConnectionManager scope",
            exception,
        )
        pro.dradedex.app.util.SentryReporter.captureException(exception, "VpnConnectionManager")
    }
}
