/*
 * Readies a direct (non-VPN) network path for auth requests and gates startup API calls on it. The
 * login screen's start and end reset shared volatile flags. prepare() runs under a mutex on the IO
 * dispatcher: it may skip during a cooldown, or else evict pooled connections, optionally shut the
 * VPN off, wait briefly for the VPN to disappear, then unbind the process network and mark the
 * path ready. waitUntilStartupApiAllowed polls that readiness flag.
 */
package pro.dradedex.app.api

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.database.Settings
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.ConnectionPool
import pro.dradedex.app.core.intent.UserIntent

/**
 * Ensures VPN infrastructure is fully torn down before auth HTTP uses PhysicalNetworkBinder.
 *
 * Sequence: setOff → stop service → wait for VPN to clear → unbind default.
 */
object AuthPathCoordinator {
    private const val TAG = "DradeDex.AuthPath"
    /**
     * A prepare without teardown within this window of the last full run is skipped: prepared at
     * t=0, a call at t=10s returns true at once, while one at t=16s does the full work.
     */
    private const val PREPARE_COOLDOWN_MS = 15_000L

    @Volatile
    private var lastPrepareAtMs = 0L

    private val loginScreenActive = AtomicBoolean(false)

    /** Cleared when the login screen starts or ends; set once prepare completes. */
    @Volatile
    var loginPathReady = false
        private set

    fun onLoginScreenStart() {
        loginScreenActive.set(true)
        loginPathReady = false
        // Zeroing the timestamp makes the next prepare bypass the cooldown, since now minus 0
        // always exceeds 15 s.
        lastPrepareAtMs = 0
    }

    fun onLoginScreenEnd() {
        loginScreenActive.set(false)
        loginPathReady = false
        lastPrepareAtMs = 0
    }

    /** Startup API calls must not run until login gate has completed tunnel teardown. */
    suspend fun waitUntilStartupApiAllowed(maxWaitMs: Long = STARTUP_WAIT_TIMEOUT_MS) {
        val deadline = System.currentTimeMillis() + maxWaitMs
        // Polls every 50 ms and proceeds once the login screen is inactive or the path is ready; a
        // timeout only logs and returns, so callers continue anyway.
        while (loginScreenActive.get() && !loginPathReady) {
            if (System.currentTimeMillis() >= deadline) {
                SentryLogcatAdapter.w(TAG, "waitUntilStartupApiAllowed: timeout after ${maxWaitMs}ms")
                return
            }
            delay(50L)
        }
    }

    private const val STARTUP_WAIT_TIMEOUT_MS = 8_000L

    /**
     * Serializes prepare calls so teardown, unbinding and the timestamp update of one call never
     * interleave with another's.
     */
    private val prepareMutex = Mutex()

    suspend fun prepare(
        context: Context,
        connectionPool: ConnectionPool?,
        teardownVpn: Boolean,
        reason: String
    ): Boolean = prepareMutex.withLock {
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            if (!teardownVpn && now - lastPrepareAtMs < PREPARE_COOLDOWN_MS) {
                Log.d(TAG, "prepare($reason): skipped (cooldown)")
                loginPathReady = true
                return@withContext true
            }

            // Closes idle pooled connections so later requests open fresh sockets instead of
            // reusing ones made over the earlier route.
            connectionPool?.evictAll()

            if (teardownVpn) {
                UserIntent.setOff(UserIntent.Source.USER_LOGOUT, "AuthPathCoordinator.prepare/$reason")
                Settings.startedByUser = false
                Settings.systemProxyEnabled = false
                // Best-effort teardown; failures are ignored.
                runCatching { BoxService.forceCloseTun("AuthPath/$reason") }
                runCatching { BoxService.stop() }
            }

            // The null from a timeout is ignored, so preparation continues after about 2 s even if
            // a VPN is still present.
            withTimeoutOrNull(VPN_FOOTPRINT_TIMEOUT_MS) {
                waitForVpnFootprintClear(context)
            }

            PhysicalNetworkBinder.unbind(context)
            lastPrepareAtMs = System.currentTimeMillis()
            loginPathReady = true
            Log.i(TAG, "prepare($reason): ready unbound-default")
            true
        }
    }

    private suspend fun waitForVpnFootprintClear(context: Context) {
        // Without a ConnectivityManager there is nothing to check, so waiting ends immediately.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        val deadline = System.currentTimeMillis() + VPN_FOOTPRINT_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline &&
            PhysicalNetworkBinder.shouldBindProcessToPhysicalNetwork(cm)
        ) {
            delay(50)
        }
        // Re-checks after the loop only to log a timeout; the caller is not told.
        if (PhysicalNetworkBinder.shouldBindProcessToPhysicalNetwork(cm)) {
            SentryLogcatAdapter.w(TAG, "waitForVpnFootprintClear: timeout after ${VPN_FOOTPRINT_TIMEOUT_MS}ms")
        }
    }

    private const val VPN_FOOTPRINT_TIMEOUT_MS = 2_000L
}
