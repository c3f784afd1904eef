package pro.dradedex.app.bg

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dagger.hilt.android.EntryPointAccessors
import io.nekohasekai.sfa.database.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import pro.dradedex.app.core.intent.UserIntent
import pro.dradedex.app.di.ServiceEntryPoint
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.repository.ServerRepository
import pro.dradedex.app.service.PostKillRecoveryPolicy
import pro.dradedex.app.service.ReconnectEscalationPolicy
import pro.dradedex.app.service.VpnConnectionManager
import java.util.concurrent.TimeUnit

/**
 * Background worker that reconnects the VPN when the app restarts.
 */
class VpnReconnectWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        Log.i(TAG, "VpnReconnectWorker started")

        // The crash-loop guard runs before the vpnIntendedOn check because, when it trips, it
        // clears vpnIntendedOn and cancels both the one-shot and the watchdog work. Checking
        // intent first would let a crash-looping session keep reconnecting.
        if (applyCrashLoopGuard(applicationContext)) {
            Log.w(TAG, "Crash-loop guard tripped — skipping reconnect (vpnIntendedOn cleared)")
            return Result.success()
        }

        if (!Settings.vpnIntendedOn) {
            Log.d(TAG, "vpnIntendedOn=false — skipping auto-reconnect")
            return Result.success()
        }

        // Keep vpnIntendedOn=true: only the error marker is cleared, the
        // user's intent is left untouched and the reconnect goes ahead.
        if (Settings.vpnExitedWithError) {
            Log.i(
                TAG,
                "vpnExitedWithError=true with vpnIntendedOn=true — clearing marker and reconnecting",
            )
            // Only the error marker is cleared here; vpnIntendedOn stays true.
            Settings.vpnExitedWithError = false
        }

        val entryPoint = EntryPointAccessors.fromApplication(
            applicationContext,
            ServiceEntryPoint::class.java,
        )
        val vpnConnectionManager = entryPoint.vpnConnectionManager()
        val serverRepository = entryPoint.serverRepository()
        val secureStorage = entryPoint.secureStorage()

        if (!secureStorage.isLoggedIn()) {
            Log.d(TAG, "Not logged in — skipping auto-reconnect")
            // Emit the intent transition for log-grep verification.
            UserIntent.setOff(UserIntent.Source.USER_LOGOUT, note = "VpnReconnectWorker.notLoggedIn")
            Log.i("DradeDex.ControlPlane", "[STATE_TICK] transition Disconnected->Disconnected source=account")
            return Result.success()
        }

        val now = System.currentTimeMillis()
        // A single snapshot taken at one timestamp feeds the policy, so state kind, runtime handle
        // and age are judged together.
        val snapshot = vpnConnectionManager.backgroundRecoverySnapshot(nowMs = now)
        val decision = PostKillRecoveryPolicy.decide(
            state = snapshot.stateKind,
            hasRuntimeHandle = snapshot.hasRuntimeHandle,
            stateAgeMs = snapshot.stateAgeMs,
            userSwitchInFlight = snapshot.userSwitchInFlight,
        )
        when (decision) {
            PostKillRecoveryPolicy.Decision.SKIP_HEALTHY -> {
                if (snapshot.userSwitchInFlight) {
                    Log.d(TAG, "user switch in flight — skipping post-kill heal")
                } else {
                    Log.d(
                        TAG,
                        "VPN healthy (state=${snapshot.stateKind} runtime=${snapshot.hasRuntimeHandle}) — skipping",
                    )
                }
                return Result.success()
            }
            PostKillRecoveryPolicy.Decision.HEAL_STUCK -> {
                Log.w(
                    TAG,
                    "Stuck mid-state after kill/Doze (state=${snapshot.stateKind} " +
                        "runtime=${snapshot.hasRuntimeHandle} ageMs=${snapshot.stateAgeMs}) — healing",
                )
                withContext(Dispatchers.IO) {
                    // Healing runs on the IO dispatcher. Afterwards execution falls through to the
                    // same server resolution and connect path as CONNECT_IDLE.
                    vpnConnectionManager.healStuckSessionForBackgroundRecovery(
                        "reconnect_worker/${snapshot.stateKind}",
                    )
                }
            }
            // An idle state needs no healing and goes straight to resolving a server.
            PostKillRecoveryPolicy.Decision.CONNECT_IDLE -> Unit
        }

        val server = resolveServer(vpnConnectionManager, serverRepository)
        if (server == null) {
            Log.w(TAG, "No server available for auto-reconnect")
            // This is the only path that asks WorkManager to retry. Connect failures below return
            // success and rely on the escalation counter instead.
            return Result.retry()
        }

        Log.i(TAG, "Auto-reconnecting to ${server.name} (${server.countryCode}) after app start")

        // --- Race guard re-check before issuing connect ---
        // Re-check both gates here so a user toggle-off that landed between the
        // top-of-doWork guard and connect issue still wins. Without this, the
        // worker could restart the VPN seconds after the user explicitly turned
        // it off (silent auto-reconnect race).
        if (!Settings.vpnIntendedOn || vpnConnectionManager.isUserOffLatchArmed) {
            Log.i(
                TAG,
                "vpnIntendedOn=${Settings.vpnIntendedOn} userOffLatch=${vpnConnectionManager.isUserOffLatchArmed} at retry re-check — dropping connect attempt silently (§1.2 / DB-A)",
            )
            return Result.success()
        }

        val connectResult = vpnConnectionManager.connectAndAwaitResult(server, BACKGROUND_CONNECT_TIMEOUT_MS)
        if (connectResult.isFailure) {
            val failure = connectResult.exceptionOrNull()
            Log.e(TAG, "Auto-reconnect failed or timed out: ${failure?.message}", failure)
            // --- Fatal vs transient failure ---
            // If vpnIntendedOn has already flipped to false, the user wants the
            // VPN off; returning success() stops the worker without retrying.
            if (!Settings.vpnIntendedOn) {
                Log.i(TAG, "vpnIntendedOn=false after connect failure — treating as fatal, not retrying")
                return Result.success()
            }
            // Transient failure — count it toward the FORCE_RESET escalation threshold.
            val reason = failure?.javaClass?.simpleName ?: "unknown_failure"
            recordReconnectFailure(applicationContext, reason)
            // Success is returned so WorkManager does not also back off and retry. Repeated
            // failures are handled by the FORCE_RESET escalation instead.
            return Result.success()
        }

        Log.i(TAG, "Auto-reconnect completed successfully")
        // Any successful connect clears the failure window, so escalation needs 3 failures with no
        // success between them.
        resetReconnectFailureCount()
        return Result.success()
    }

    /**
     * Resolve the VPN server to auto-reconnect to.
     *
     * Order:
     *  1. If a server is already current (currentServer), reuse it.
     *  2. Else, use the repository's selected server id if set.
     *  3. Else fall back to the first online server from the cached list.
     *  4. On a cold cache, do one bounded refresh and take the first online server.
     */
    private suspend fun resolveServer(
        vpnConnectionManager: VpnConnectionManager,
        serverRepository: ServerRepository,
    ): Server? {
        // The selected id is read first because it decides autoGeo even when a live server is
        // reused.
        val selectedId = serverRepository.getSelectedServerId()

        // If there's already a live server handle, reconnect to it.
        vpnConnectionManager.currentServer.value?.let { live ->
            // Keep GEO tracking consistent: if user picked a specific server,
            // autoGeo = false; otherwise treat as GEO.
            vpnConnectionManager.setAutoGeo(selectedId == null || selectedId == "auto")
            return live
        }

        if (selectedId != null && selectedId != "auto") {
            // If the selected id no longer resolves to a server, execution falls through to GEO
            // selection.
            serverRepository.getServer(selectedId)?.let { selected ->
                vpnConnectionManager.setAutoGeo(false)
                return selected
            }
        }

        // autoGeo is set true before the fallbacks, and it stays true even if no server is found.
        vpnConnectionManager.setAutoGeo(true)
        // Local cache lookup first.
        val cached = withTimeoutOrNull(LOCAL_LOOKUP_TIMEOUT_MS) {
            serverRepository.getServers().firstOrNull()
        }
        // A timeout, an empty list, or a list with no online server all fall through to the
        // refresh.
        cached?.firstOrNull { it.online }?.let { return it }

        // Cold cache: do ONE bounded refresh.
        val bounded = withTimeoutOrNull(BOUNDED_REFRESH_TIMEOUT_MS) {
            serverRepository.refreshServers()
        }
        // A refresh that times out, fails, or returns no online server yields null, which makes
        // doWork retry.
        return bounded?.getOrNull()?.firstOrNull { it.online }
    }

    companion object {
        private const val TAG = "VpnReconnectWorker"
        /** Timeout for the background connect attempt. */
        private const val BACKGROUND_CONNECT_TIMEOUT_MS = 60_000L

        /** Bound for the cached server-list lookup. */
        private const val LOCAL_LOOKUP_TIMEOUT_MS = 3_000L

        /** Bound for the one transient cold-cache refresh fallback. */
        private const val BOUNDED_REFRESH_TIMEOUT_MS = 5_000L

        const val WORK_NAME = "vpn_reconnect_on_start"
        private const val WATCHDOG_WORK_NAME = "vpn_reconnect_watchdog"
        private const val SCHEDULE_DEBOUNCE_MS = 15_000L
        private const val SCHEDULE_STORM_WINDOW_MS = 60_000L
        private const val SCHEDULE_STORM_THRESHOLD = 3
        private val recentScheduleTimestamps = ArrayDeque<Long>()

        /**
         * Auto-escalation window for consecutive worker attempt
         * failures. After this many failures **within the rolling window**,
         * we broadcast `ACTION_VPN_FORCE_RESET` with
         * `preserve_intent=true`. The user's vpnIntendedOn is preserved.
         */
        private val RECONNECT_FAILURE_ESCALATION_THRESHOLD = 3
        private val RECONNECT_FAILURE_ESCALATION_WINDOW_MS = 5L * 60 * 1_000 // 5 min

        // Time of the last immediate schedule, used to debounce schedule() calls.
        @Volatile
        private var lastImmediateScheduleAt: Long = 0L

        @Synchronized
        fun schedule(context: Context, reason: String = "unspecified") {
            val appContext = context.applicationContext
            val now = System.currentTimeMillis()
            // The periodic watchdog is ensured on every call, even one that is debounced below. If
            // vpnIntendedOn is false, this cancels both works instead.
            ensureBackgroundWatchdog(appContext)
            // Every request is recorded before the debounce check, so debounced calls still count
            // toward storm detection.
            recordScheduleRequest(now, reason)
            val sinceMs = now - lastImmediateScheduleAt
            // A value of 0 means no immediate schedule has happened yet, so the first call is
            // never debounced. For example, with the last schedule at 10_000 and now at 20_000,
            // sinceMs is 10_000, which is under 15_000, so the call is skipped.
            if (lastImmediateScheduleAt > 0L && sinceMs < SCHEDULE_DEBOUNCE_MS) {
                io.sentry.android.core.SentryLogcatAdapter.w(
                    TAG,
                    "Skipping immediate reconnect worker schedule (reason=$reason): debounced " +
                        "${sinceMs}ms < ${SCHEDULE_DEBOUNCE_MS}ms",
                )
                pro.dradedex.app.util.SentryReporter.addBreadcrumb(
                    "vpn_reconnect_worker",
                    "schedule_debounced",
                    mapOf("reason" to reason, "since_last_ms" to sinceMs.toString()),
                    io.sentry.SentryLevel.WARNING,
                )
                return
            }
            // The timestamp is set before enqueueing, so a concurrent or repeated call within 15 s
            // is debounced even if enqueueing is slow.
            lastImmediateScheduleAt = now
            Log.i(TAG, "Scheduling VPN reconnect worker (reason=$reason)")
            val request = OneTimeWorkRequestBuilder<VpnReconnectWorker>()
                .setConstraints(networkConnectedConstraints())
                // Run expedited while quota allows, otherwise as regular work.
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            WorkManager.getInstance(appContext).enqueueUniqueWork(
                WORK_NAME,
                // REPLACE cancels an already-ENQUEUED (scheduled-but-not-running) worker
                // and applies the fresh request's constraints.
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }

        private fun recordScheduleRequest(now: Long, reason: String) {
            recentScheduleTimestamps.addLast(now)
            while (recentScheduleTimestamps.isNotEmpty() &&
                recentScheduleTimestamps.first() < now - SCHEDULE_STORM_WINDOW_MS
            ) {
                recentScheduleTimestamps.removeFirst()
            }
            // The check uses == rather than >=, so a storm is reported once when the count reaches
            // 3. Further requests in the same window grow the deque past 3 without reporting again
            // until old entries age out.
            if (recentScheduleTimestamps.size == SCHEDULE_STORM_THRESHOLD) {
                io.sentry.android.core.SentryLogcatAdapter.e(
                    TAG,
                    "Reconnect worker schedule storm: ${recentScheduleTimestamps.size} requests in ${SCHEDULE_STORM_WINDOW_MS / 1000}s",
                )
                pro.dradedex.app.util.SentryReporter.captureMessage(
                    message = "Reconnect worker schedule storm",
                    source = TAG,
                    extras = mapOf(
                        "reason" to reason,
                        "count" to recentScheduleTimestamps.size.toString(),
                        "window_ms" to SCHEDULE_STORM_WINDOW_MS.toString(),
                    ),
                    level = io.sentry.SentryLevel.WARNING,
                )
            }
        }

        fun ensureBackgroundWatchdog(context: Context) {
            if (!Settings.vpnIntendedOn) {
                // Both unique works are cancelled so neither the one-shot nor the watchdog fires
                // while the VPN is intended off.
                cancel(context)
                return
            }
            // 15 minutes is the smallest interval WorkManager accepts for periodic work. UPDATE
            // keeps the existing periodic schedule rather than restarting its timer on each call.
            val request = PeriodicWorkRequestBuilder<VpnReconnectWorker>(
                15,
                TimeUnit.MINUTES,
            )
                .setConstraints(networkConnectedConstraints())
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WATCHDOG_WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
        }

        fun cancel(context: Context) {
            Log.d(TAG, "Cancelling VPN reconnect worker")
            val workManager = WorkManager.getInstance(context)
            workManager.cancelUniqueWork(WORK_NAME)
            workManager.cancelUniqueWork(WATCHDOG_WORK_NAME)
        }

        private fun networkConnectedConstraints(): Constraints =
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        // Crash-loop cold-start guard
        //
        // The guard tracks a rolling list of recent cold-start crash timestamps in
        // Settings.vpnRecentCrashTimes. When CRASH_LOOP_THRESHOLD crashes fall
        // within CRASH_LOOP_WINDOW_MS, we set vpnIntendedOn=false and cancel the
        // reconnect workers so they stop re-firing.
        //
        // The guard runs at the top of VpnReconnectWorker.doWork().
        // recordColdStartCrash() adds a crash timestamp to the list.
        private const val CRASH_LOOP_WINDOW_MS = 5L * 60 * 1_000 // 5 minutes
        private const val CRASH_LOOP_THRESHOLD = 3
        private const val CRASH_TIMES_DELIMITER = ";"

        fun recordColdStartCrash(now: Long = System.currentTimeMillis()) {
            // This uses the companion object as its lock, the same monitor as the @Synchronized
            // companion methods. A crash record and a guard check therefore never interleave their
            // read-modify-write of vpnRecentCrashTimes.
            synchronized(this) {
                // Only crashes inside the rolling window survive. For example, with now=1_000_000
                // and a 300_000 ms window, only entries at 700_000 or later are kept before now is
                // appended.
                val recent = parseRecentCrashTimes(Settings.vpnRecentCrashTimes)
                    .filter { it >= now - CRASH_LOOP_WINDOW_MS }
                val updated = recent + listOf(now)
                Settings.vpnRecentCrashTimes = updated.joinToString(CRASH_TIMES_DELIMITER)
                Log.w(TAG, "Recorded libbox cold-start crash: count=${updated.size} in last ${CRASH_LOOP_WINDOW_MS}ms")
            }
        }

        internal fun parseRecentCrashTimes(raw: String): List<Long> {
            // A blank string means no recorded crashes. Entries that fail to parse as Long are
            // dropped, not fatal, so a corrupted setting cannot break the guard.
            if (raw.isBlank()) return emptyList()
            return raw.split(CRASH_TIMES_DELIMITER)
                .mapNotNull { it.trim().toLongOrNull() }
        }

        /**
         * If the cold-start crash count has tripped the threshold, clear
         * vpnIntendedOn, cancel the reconnect worker, record the crash-loop
         * timestamp, and mirror to Sentry. Returns true if the loop breaker
         * fired — callers should skip their normal VPN flow in that case.
         */
        internal fun applyCrashLoopGuard(context: Context, now: Long = System.currentTimeMillis()): Boolean {
            synchronized(this) {
                val recent = parseRecentCrashTimes(Settings.vpnRecentCrashTimes)
                    .filter { it >= now - CRASH_LOOP_WINDOW_MS }
                // Purge the stale entries so the list doesn't grow forever.
                Settings.vpnRecentCrashTimes = recent.joinToString(CRASH_TIMES_DELIMITER)

                // The guard trips at 3 or more cold-start crashes inside 5 minutes. Below that it
                // only purges stale entries and lets doWork continue.
                if (recent.size < CRASH_LOOP_THRESHOLD) return false

                Log.e(
                    TAG,
                    "Crash-loop guard tripped: ${recent.size} cold-start crashes within ${CRASH_LOOP_WINDOW_MS}ms",
                )
                Settings.vpnIntendedOn = false
                Settings.vpnLastCrashAt = now
                // The list is emptied once the guard trips, so the next run starts counting from
                // zero rather than tripping again on the same crashes.
                Settings.vpnRecentCrashTimes = ""
                Log.i("DradeDex.ControlPlane", "[STATE_TICK] transition Disconnected->Disconnected source=crash_loop")
                try {
                    pro.dradedex.app.service.observability.ControlPlaneSentry.edge(
                        kind = "intent_clear",
                        message = "crash_loop guard cleared vpnIntendedOn",
                        data = mapOf(
                            "source" to "crash_loop",
                            "crash_count" to recent.size.toString(),
                            "window_ms" to CRASH_LOOP_WINDOW_MS.toString(),
                        ),
                        level = io.sentry.SentryLevel.WARNING,
                    )
                } catch (_: Throwable) { }
                pro.dradedex.app.util.SentryReporter.captureMessage(
                    message = "VPN crash-loop guard tripped",
                    source = TAG,
                    extras = mapOf(
                        "crash_count" to recent.size.toString(),
                        "window_ms" to CRASH_LOOP_WINDOW_MS.toString(),
                        "tag" to "libbox_cold_start_loop",
                    ),
                    level = io.sentry.SentryLevel.FATAL,
                )
                // Don't let the worker spin again right now.
                cancel(context)
                return true
            }
        }

        /**
         * Auto-escalation on consecutive background reconnect attempt failures.
         *
         * Tracks rolling count + window in [Settings]. When the count crosses
         * [RECONNECT_FAILURE_ESCALATION_THRESHOLD] inside the rolling
         * [RECONNECT_FAILURE_ESCALATION_WINDOW_MS], fires `ACTION_VPN_FORCE_RESET`
         * with `preserve_intent=true` so the reset runs without
         * clearing `vpnIntendedOn`. Counter is reset by [resetReconnectFailureCount] on
         * successful connect.
         *
         * Synchronized so the read-modify-write of the Settings counters
         * stays consistent under concurrent callers.
         */
        @Synchronized
        internal fun recordReconnectFailure(context: Context, reason: String, now: Long = System.currentTimeMillis()): Boolean {
            val decision = ReconnectEscalationPolicy.evaluate(
                windowStartAt = Settings.vpnReconnectFailureWindowStartedAt,
                currentCount = Settings.vpnReconnectFailureCount,
                nowMs = now,
            )
            // The window start is only moved when the policy reports a fresh window. Otherwise
            // failures keep accumulating against the original start.
            if (decision.windowFresh) {
                Settings.vpnReconnectFailureWindowStartedAt = now
            }
            Settings.vpnReconnectFailureCount = decision.newCount
            io.sentry.android.core.SentryLogcatAdapter.w(
                TAG,
                "Reconnect failure recorded: reason=$reason count=${decision.newCount}/$RECONNECT_FAILURE_ESCALATION_THRESHOLD window=${if (decision.windowFresh) "fresh" else "open"}",
            )
            if (!decision.shouldEscalate) return false

            // Reset count + window before broadcasting so the FORCE_RESET ladder
            // gets a clean slate.
            Settings.vpnReconnectFailureCount = 0
            Settings.vpnReconnectFailureWindowStartedAt = 0L

            io.sentry.android.core.SentryLogcatAdapter.e(
                TAG,
                "Auto-escalation tripped: $RECONNECT_FAILURE_ESCALATION_THRESHOLD reconnect failures within ${RECONNECT_FAILURE_ESCALATION_WINDOW_MS}ms — broadcasting ACTION_VPN_FORCE_RESET (preserve_intent=true)",
            )
            try {
                pro.dradedex.app.util.SentryReporter.addBreadcrumb(
                    category = "vpn.reconnect_escalation",
                    message = "reconnect_worker threshold → FORCE_RESET",
                    extras = mapOf(
                        "reason" to reason,
                        "count" to RECONNECT_FAILURE_ESCALATION_THRESHOLD.toString(),
                        "window_ms" to RECONNECT_FAILURE_ESCALATION_WINDOW_MS.toString(),
                    ),
                    level = io.sentry.SentryLevel.ERROR,
                )
            } catch (_: Throwable) { /* breadcrumbs are best-effort */ }

            val intent = android.content.Intent("pro.dradedex.app.action.VPN_FORCE_RESET")
                .setPackage(context.packageName)
                .putExtra("extra_preserve_intent", true)
                .putExtra(
                    "extra_reason",
                    ReconnectEscalationPolicy.forceResetReason(reason),
                )
            try {
                context.applicationContext.sendBroadcast(intent)
            } catch (t: Throwable) {
                io.sentry.android.core.SentryLogcatAdapter.e(TAG, "Failed to broadcast ACTION_VPN_FORCE_RESET: ${t.message}")
            }
            return true
        }

        /**
         * Reset the rolling failure counter after a successful `connect()`.
         * Wired into the success branch at the bottom of [doWork].
         */
        @JvmStatic
        fun resetReconnectFailureCount() {
            // This skips the settings writes when both counters are already zero.
            if (Settings.vpnReconnectFailureCount == 0 && Settings.vpnReconnectFailureWindowStartedAt == 0L) return
            Settings.vpnReconnectFailureCount = 0
            Settings.vpnReconnectFailureWindowStartedAt = 0L
        }
    }
}
