/*
 * Turns a failed server-list load into a user-facing error message on the view model. It also ends
 * the loading state and empties the server list. HTTP failures are mapped by status code, while
 * unknown hosts, timeouts and other throwables each get their own message.
 */
package pro.dradedex.app.ui.home

import io.sentry.android.core.SentryLogcatAdapter
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import pro.dradedex.app.data.api.RetryAfterParser
import pro.dradedex.app.util.SentryReporter
import retrofit2.HttpException

/**
 * Catch handler for the server list flow.
 */
internal class LoadServersErrorHandler(
    private val viewModel: HomeViewModel,
) {
    suspend operator fun invoke(e: Throwable) {
        SentryLogcatAdapter.e("DradeDex.HomeVM", "Failed to load servers", e)
        viewModel._isLoading.value = false
        viewModel._error.value =
            when (e) {
                is HttpException -> {
                    when (e.code()) {
                        503, 502 -> "Server error. Please try again later."
                        401 -> "Session expired. Please login again."
                        403 -> "Access denied. Please check your subscription."
                        404 -> "Servers not available. Please try again later."
                        429 -> {
                            // For 429, the Retry-After delay in milliseconds is parsed and
                            // formatted for the message. It is also recorded as a breadcrumb in
                            // whole seconds, for example 90500 ms gives retry_after_s "90".
                            val retryMs = RetryAfterParser.parse(e)
                            val delayText = RetryAfterParser.formatHumanDelay(retryMs)
                            SentryReporter.addBreadcrumb(
                                category = "auth_throttle",
                                message = "HTTP 429 from getServers",
                                data = mapOf("retry_after_s" to (retryMs / 1000).toString()),
                            )
                            "Too many requests. Please wait $delayText and try again."
                        }
                        // 500 shares the 502/503 message. Any other code shows the raw status, for
                        // example 418 gives "Network error (418)".
                        500 -> "Server error. Please try again later."
                        else -> "Network error (${e.code()})"
                    }
                }
                is UnknownHostException -> "No internet connection"
                is SocketTimeoutException -> "Connection timeout"
                else -> e.message ?: "Unknown error"
            }
        // Servers loaded earlier are dropped on every failure.
        viewModel.servers = emptyList()
    }
}
