/*
 * Checks whether HTTP requests actually complete by cycling through the configured URLs after an
 * initial delay, until one answers 2xx or a deadline passes. run owns the timing loop, tryOnce
 * bounds each attempt with a coroutine timeout, and executeViaCallback turns OkHttp's enqueue
 * callback into a suspending call whose cancellation cancels the HTTP call. Each attempt gets its
 * client from httpClientFactory, and failures come back as Outcome values so that only run decides
 * whether to continue.
 */
package pro.dradedex.app.service

import android.util.Log

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlin.io.use
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Data-plane probe: confirms that HTTP traffic actually gets through by
 * requesting the configured URLs in turn.
 *
 * Budget (defaults):
 *   - Initial delay: 1.5 s.
 *   - Per-attempt timeout: 3 s.
 *   - Inter-attempt delay: 1.5 s.
 *   - Total budget after the initial delay: 10 s.
 * On the first HTTP-2xx response the probe returns `Success`. On any
 * timeout / IO error / non-2xx it waits out the rest of
 * `interAttemptDelayMs` and tries the next URL until the budget is spent,
 * then returns `BudgetExhausted`.
 */
class DataPlaneProbe(
    private val config: Config = Config(),
    private val httpClientFactory: () -> OkHttpClient = ::buildEphemeralClient,
) {
    /**
     * urls must be non-empty because run picks a URL by attempts modulo its size; the system
     * property is split on commas with no trimming.
     */
    data class Config(
        val urls: List<String> = System.getProperty("dradedex.probe_urls")?.split(",") ?: listOf(
            "https://1.1.1.1/cdn-cgi/trace",
            "https://connectivitycheck.gstatic.com/generate_204",
        ),
        val initialDelayMs: Long = 1500L,
        val totalBudgetMs: Long = 10_000L,
        val perAttemptTimeoutMs: Long = 3_000L,
        val interAttemptDelayMs: Long = 1500L,
    )

    sealed interface Result {
        data class Success(val url: String, val httpCode: Int, val elapsedMs: Long) : Result
        /**
         * lastError stays null when no attempt ran, for example with totalBudgetMs of 0.
         */
        data class BudgetExhausted(val attempts: Int, val lastError: String?) : Result
        object Cancelled : Result
    }

    private sealed interface Outcome {
        data class Ok(val code: Int) : Outcome
        data class HttpFail(val code: Int) : Outcome
        data class IoFail(val message: String) : Outcome
    }

    suspend fun run(): Result {
        return try {
            val startMs = System.currentTimeMillis()
            delay(config.initialDelayMs)
            // The deadline counts from before the initial delay, so the delay does not eat the
            // budget: with defaults and a start of 0 it is 11,500.
            val deadlineMs = startMs + config.initialDelayMs + config.totalBudgetMs
            var attempts = 0
            var lastError: String? = null
            while (System.currentTimeMillis() < deadlineMs) {
                // URLs rotate round-robin: with two URLs, attempts 1, 2 and 3 use indexes 0, 1 and
                // 0.
                val url = config.urls[attempts % config.urls.size]
                attempts++
                val attemptStart = System.currentTimeMillis()
                when (val outcome = tryOnce(url)) {
                    is Outcome.Ok -> {
                        return Result.Success(
                            url = url,
                            httpCode = outcome.code,
                            elapsedMs = System.currentTimeMillis() - startMs,
                        )
                    }
                    is Outcome.HttpFail -> {
                        lastError = "HTTP ${outcome.code}"
                        Log.d(TAG, "probe attempt #$attempts $url → HTTP ${outcome.code}")
                    }
                    is Outcome.IoFail -> {
                        lastError = outcome.message
                        Log.d(TAG, "probe attempt #$attempts $url → IO: ${outcome.message}")
                    }
                }
                val elapsed = System.currentTimeMillis() - attemptStart
                // The pause tops the attempt up to interAttemptDelayMs: a 400 ms attempt waits
                // 1,100 ms, while a 3,000 ms timeout gives a negative value and the next attempt
                // starts at once.
                val waitMs = config.interAttemptDelayMs - elapsed
                if (waitMs > 0) {
                    // Stops instead of sleeping up to the deadline, since no attempt could follow
                    // that sleep.
                    if (System.currentTimeMillis() + waitMs >= deadlineMs) break
                    delay(waitMs)
                }
                // Also covers the case where no pause was taken, so a slow attempt that crossed
                // the deadline ends the loop.
                if (System.currentTimeMillis() >= deadlineMs) break
            }
            Result.BudgetExhausted(attempts = attempts, lastError = lastError)
        } catch (ce: CancellationException) {
            // Rethrowing keeps cancellation propagating to the caller instead of turning it into a
            // Result.
            Log.d(TAG, "probe cancelled: ${ce.message}")
            throw ce
        }
    }

    private suspend fun tryOnce(url: String): Outcome {
        // With the default factory each attempt builds its own client, so no pooled connection
        // carries over between attempts.
        val client = httpClientFactory()
        val req = Request.Builder()
            .url(url)
            .get()
            .header("User-Agent", "dradedex-probe/1.0")
            .header("Cache-Control", "no-cache, no-store")
            .build()
        // On timeout the inner coroutine is cancelled, which cancels the Call through
        // invokeOnCancellation, and the null result becomes IoFail.
        return withTimeoutOrNull(config.perAttemptTimeoutMs) {
            executeViaCallback(client, req)
        } ?: Outcome.IoFail(message = "timeout ${config.perAttemptTimeoutMs}ms")
    }

    /** Bridge `Call.enqueue` callback into a suspend. */
    private suspend fun executeViaCallback(client: OkHttpClient, req: Request): Outcome =
        suspendCancellableCoroutine { cont ->
            val call = client.newCall(req)
            // Registered before enqueue, so a cancellation at any moment also cancels the HTTP
            // call.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        cont.resumeIfActive(Outcome.IoFail(message = e.message ?: e.javaClass.simpleName))
                    }
                    override fun onResponse(call: Call, response: Response) {
                        // use closes the response so its connection is released even though the
                        // body is never read.
                        response.use {
                            val code = it.code
                            cont.resumeIfActive(
                                if (code in 200..299) Outcome.Ok(code) else Outcome.HttpFail(code),
                            )
                        }
                    }
                },
            )
        }

    private fun CancellableContinuation<Outcome>.resumeIfActive(out: Outcome) {
        // A callback can still arrive after cancellation or timeout; the isActive check drops it,
        // and runCatching swallows an exception if a resume races with cancellation.
        if (isActive) runCatching { resumeWith(kotlin.Result.success(out)) }
    }

    companion object {
        private const val TAG = "DradeDex.DataPlaneProbe"

        /**
         * callTimeout is 4 s, longer than the default 3 s perAttemptTimeoutMs, so the coroutine
         * timeout normally ends an attempt first; disabling retryOnConnectionFailure keeps each
         * attempt to a single connection try.
         */
        private fun buildEphemeralClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .callTimeout(4, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }
}
