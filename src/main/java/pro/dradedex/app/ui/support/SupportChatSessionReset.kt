package pro.dradedex.app.ui.support

import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import io.sentry.android.core.SentryLogcatAdapter

/**
 * Session reset — clears every cookie + every piece of WebStorage so
 * the next support chat session does not reuse the previous one.
 */
object SupportChatSessionReset {
    private const val TAG = "DradeDex.SupportChat"

    /**
     * Each store is cleared in its own try, so a failure on cookies still lets WebStorage be
     * cleared.
     */
    fun clear() {
        try {
            // The null callback means the removal result is not awaited; flush then writes the
            // cleared state to disk.
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "Cookie clear failed: ${e.message}")
        }
        try {
            WebStorage.getInstance().deleteAllData()
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "WebStorage clear failed: ${e.message}")
        }
        Log.i(TAG, "Support chat WebView session cleared (R3)")
    }
}
