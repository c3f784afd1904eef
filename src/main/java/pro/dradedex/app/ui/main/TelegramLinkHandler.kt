/*
 * Turns a pending Telegram link callback URI on the activity into a LinkTelegramRequest for
 * LinkedAccountsViewModel. The query parameters are read into the request, which is sent only when
 * the id parses as a Long and the hash is non-empty. Otherwise an error is logged through Sentry.
 * In both cases the activity's pending URI is cleared, so each callback is processed once.
 */
package pro.dradedex.app.ui.main

import android.net.Uri
import android.util.Log
import androidx.compose.runtime.State
import io.sentry.android.core.SentryLogcatAdapter
import pro.dradedex.app.data.api.models.LinkTelegramRequest
import pro.dradedex.app.ui.account.LinkedAccountsViewModel

/**
 * Handle the Telegram link callback pending on MainActivity.
 */
suspend fun handleTelegramLink(
    linkedVm: LinkedAccountsViewModel,
    activity: MainActivity,
    telegramLinkUri: State<Uri?>
) {
    // A null URI means no callback is pending and leaves the activity untouched.
    val uri = telegramLinkUri.value ?: return
    // Only the scheme, host and path are logged, leaving the query parameters out of this line.
    Log.d("MainScreen", "Processing Telegram link callback: ${uri.scheme}://${uri.host}${uri.path}")
    val telegramId = uri.getQueryParameter("id")?.toLongOrNull()
    val firstName = uri.getQueryParameter("first_name") ?: ""
    val lastName = uri.getQueryParameter("last_name")
    val username = uri.getQueryParameter("username")
    val photoUrl = uri.getQueryParameter("photo_url")
    // A missing or non-numeric auth_date becomes 0 instead of blocking the request.
    val authDate = uri.getQueryParameter("auth_date")?.toLongOrNull() ?: 0L
    val hash = uri.getQueryParameter("hash") ?: ""
    // toBooleanStrictOrNull accepts only exactly "true" or "false", so "1" or "True" gives null.
    val allowsWriteToPm = uri.getQueryParameter("allows_write_to_pm")?.toBooleanStrictOrNull()
    if (telegramId != null && hash.isNotEmpty()) {
        linkedVm.handleTelegramLinkResult(
            LinkTelegramRequest(
                telegramId = telegramId,
                firstName = firstName,
                lastName = lastName,
                username = username,
                photoUrl = photoUrl,
                authDate = authDate,
                hash = hash,
                allowsWriteToPm = allowsWriteToPm
            )
        )
    } else {
        SentryLogcatAdapter.e(
            "MainScreen",
            "Invalid Telegram link callback: id=$telegramId hash=$hash"
        )
    }
    activity.pendingTelegramLinkUri.value = null
}
