/*
 * Fires a one-off background GET at the support chat widget URL when support chat is enabled,
 * logging only the HTTP status or the failure message.
 */
package pro.dradedex.app.ui.support

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Requests the support chat widget URL in the background when support chat is enabled.
 */
object SupportChatWarmup {
    private const val TAG = "DradeDex.SupportChat"

    /**
     * The default scope is a fresh IO scope tied to no lifecycle; callers can pass their own scope
     * to bound the request.
     */
    fun prefetchAsync(scope: CoroutineScope = CoroutineScope(Dispatchers.IO)) {
        if (!SupportChatConfig.enabled) return
        scope.launch {
            try {
                val url = URL(SupportChatConfig.widgetUrl())
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    // Caps both connecting and reading at 12 seconds.
                    connectTimeout = 12_000
                    readTimeout = 12_000
                    instanceFollowRedirects = true
                    requestMethod = "GET"
                }
                try {
                    // Reading responseCode is what sends the request; the response body is never
                    // read.
                    val code = connection.responseCode
                    Log.d(TAG, "warmup W1 widget prefetch HTTP $code")
                } finally {
                    // Disconnects even if responseCode throws, and that exception then reaches the
                    // outer catch and is only logged.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Log.d(TAG, "warmup W1 skipped: ${e.message}")
            }
        }
    }
}
