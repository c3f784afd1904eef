package pro.dradedex.app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Browser
import io.sentry.android.core.SentryLogcatAdapter

/** Opens sign-in and account pages in the user's browser. */
object BrowserHelper {
    private const val TAG = "DradeDex.Browser"

    /**
     * Opens [url] in a browser. With [freshTab] the browser is asked for a new tab; otherwise the
     * app's earlier tab is reused. Returns false when no browser could take the URL.
     */
    fun launchForOAuth(context: Context, url: String, freshTab: Boolean = false): Boolean {
        // BROWSABLE limits the match to activities that accept links from a browser context.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        if (freshTab) {
            intent.putExtra(Browser.EXTRA_CREATE_NEW_TAB, true)
        } else {
            // With the app's id, the browser may reuse the tab it opened for this app instead of
            // opening another.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.packageName)
        }
        // Starting an activity from a non-Activity context throws without NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "No browser for $url: ${e.message}")
            false
        }
    }
}
