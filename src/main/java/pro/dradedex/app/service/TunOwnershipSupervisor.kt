/*
 * Keeps a generation number and owner state for the app's TUN device, and decides from
 * point-in-time snapshots whether a VPN runtime may start or has really stopped. The mark methods
 * move ownerState and bump the generation as the TUN is opened, run and closed. snapshot()
 * combines that state with live BoxService handles and cached kernel probes of VPN networks and
 * tun interfaces. The start barrier force-closes and stops BoxService and then waits on the stop
 * barrier's poll-and-escalate loop; if the stop cannot be verified, it may heal an orphaned
 * footprint or clear a lingering instance before deciding. Four release envelopes retry stop calls
 * and then poll until no kernel residual is seen, and the aggressive and nuclear envelopes each
 * run the next weaker envelope first. All state lives in volatile fields with no locks, so
 * concurrent callers see whichever write came last.
 */
package pro.dradedex.app.service

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import io.nekohasekai.sfa.Application
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.database.Settings
import io.sentry.android.core.SentryLogcatAdapter
import java.net.NetworkInterface
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import io.nekohasekai.sfa.BuildConfig
import pro.dradedex.app.service.statemachine.SmClusterCutover
import pro.dradedex.app.util.SentryReporter

/**
 * Tracks TUN ownership generations and state, and force-releases app-owned TUN
 * footprints before VPN startup or during shutdown recovery.
 */
@Singleton
class TunOwnershipSupervisor @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Source of generation numbers. Because incrementAndGet is used, each new TunGeneration is
     * strictly larger than the previous one, starting at 1, even with concurrent callers.
     */
    private val generationCounter = AtomicLong(0)

    /**
     * Generation of the current TUN ownership. TunGeneration(0L) means no TUN has been opened
     * since construction, and markTunFdOpened treats that as needing a fresh number.
     */
    @Volatile
    private var generation = TunGeneration(0L)

    /**
     * Recorded owner state. snapshot() reports it unchanged unless a debug overlay replaces it,
     * and the barrier and release methods overwrite it with their verdicts.
     */
    @Volatile
    internal var ownerState = TunOwnerState.None

    /**
     * Reason given by the most recent mark or barrier call. snapshot() uses it as the default
     * reason, so a snapshot taken without an explicit reason carries this text.
     */
    @Volatile
    internal var lastReason = "initial"

    // Cached kernel/network probe results; main-thread snapshots reuse them within the TTL.
    @Volatile private var cachedAppVpnNetworkPresent: Boolean = false
    @Volatile private var cachedTunInterfaceUp: Boolean = false
    /**
     * Time of the last probe on the elapsedRealtime clock. Zero marks the cache invalid, and
     * snapshot() then treats the cache as infinitely old.
     */
    @Volatile private var cachedKernelSignalsAtMs: Long = 0L
    @Volatile private var lastMainThreadCacheWarnAtMs: Long = 0L

    /**
     * Starts a new ownership and always takes a fresh generation; a markTunFdOpened that follows
     * while the state is Starting keeps that generation. Example: with the counter at 3, this
     * returns generation 4, and markTunFdOpened then also returns 4.
     */
    fun markTunOpening(reason: String): TunGeneration {
        generation = TunGeneration(generationCounter.incrementAndGet())
        ownerState = TunOwnerState.Starting
        lastReason = reason
        logState("markTunOpening", snapshot())
        return generation
    }

    /**
     * Reuses the current generation while a start is under way. Only a zero generation or a None
     * or ZombieSuspected state forces a new number, so an fd opened with no prior markTunOpening
     * still gets a generation of its own.
     */
    fun markTunFdOpened(reason: String): TunGeneration {
        if (generation == TunGeneration(0L) ||
            ownerState == TunOwnerState.None ||
            ownerState == TunOwnerState.ZombieSuspected
        ) {
            generation = TunGeneration(generationCounter.incrementAndGet())
        }
        ownerState = TunOwnerState.Running
        lastReason = reason
        logState("markTunFdOpened", snapshot())
        return generation
    }

    /**
     * Moves to None only if a snapshot taken before the state change reports isStoppedVerified.
     * Otherwise it settles on Stopping and leaves the barriers to confirm the stop later.
     */
    fun markTunFdClosed(reason: String) {
        lastReason = reason
        ownerState = if (snapshot(reason).isStoppedVerified) {
            TunOwnerState.None
        } else {
            TunOwnerState.Stopping
        }
        logState("markTunFdClosed", snapshot())
    }

    /**
     * Sets Running without touching the generation, unlike markTunFdOpened.
     */
    fun markTunRunning(reason: String) {
        ownerState = TunOwnerState.Running
        lastReason = reason
        logState("markTunRunning", snapshot())
    }

    /**
     * Sets Stopping but keeps the generation, so later snapshots still refer to the ownership
     * being torn down.
     */
    fun markStopping(reason: String) {
        ownerState = TunOwnerState.Stopping
        lastReason = reason
        logState("markStopping", snapshot())
    }

    /**
     * Drop cached kernel signals so the next snapshot re-probes them.
     */
    fun invalidateKernelSignalCache() {
        // Zero makes snapshot() compute an age of Long.MAX_VALUE, which forces a fresh probe even
        // on the main thread. Off the main thread every snapshot probes anyway.
        cachedKernelSignalsAtMs = 0L
    }

    /**
     * Force-closes the app's TUN, stops the VPN service and clears the process network
     * binding, retrying until no kernel VPN residual remains or the poll window expires.
     */
    suspend fun forceReleaseAppVpnNetworkFootprint(reason: String): Boolean = withContext(Dispatchers.IO) {
        // This method runs on Dispatchers.IO, so each snapshot below probes directly. Clearing the
        // timestamp as well makes any concurrent main-thread snapshot re-probe instead of reusing
        // values from before the release.
        invalidateKernelSignalCache()
        Log.w(TAG, "forceReleaseAppVpnNetworkFootprint: reason=$reason")
        // Each failed attempt costs at least 600 ms of settling plus 500 ms of retry delay. Four
        // failed attempts therefore take about 4.4 s before the 15 s poll, about 19.4 s in all,
        // plus probe and stop time.
        val attempts = KERNEL_RELEASE_ATTEMPTS
        for (attempt in 0 until attempts) {
            // forceCloseTun and stop share one runCatching, so if forceCloseTun throws, stop is
            // skipped for this attempt. The failure is only logged and the loop continues.
            runCatching {
                BoxService.forceCloseTun(caller = "kernel_release/$reason/attempt_$attempt")
                BoxService.stop(
                    caller = "TunOwnershipSupervisor.kernelRelease/$reason/attempt_$attempt",
                )
            }.onFailure {
                Log.w(TAG, "kernelRelease stop failed (attempt $attempt): ${it.message}")
            }
            // Stops the service class returned by Settings.serviceClass() through the application
            // context. This is separate from BoxService.stop, so a failure in one still lets the
            // other run.
            runCatching {
                val intent = Intent(Application.application, Settings.serviceClass())
                Application.application.stopService(intent)
            }.onFailure {
                Log.w(TAG, "kernelRelease stopService failed (attempt $attempt): ${it.message}")
            }
            // Gives the system time to tear down the VPN network before the unbind and the probe.
            delay(KERNEL_RELEASE_POST_STOP_MS)
            // Clear any process-to-network binding held by this app.
            runCatching {
                // bindProcessToNetwork(null) needs API 23. On older releases, or when no
                // ConnectivityManager is available, this step does nothing.
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                if (cm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cm.bindProcessToNetwork(null)
                }
            }.onFailure {
                Log.w(TAG, "kernelRelease bindProcessToNetwork failed: ${it.message}")
            }
            invalidateKernelSignalCache()
            val snap = snapshot("kernel_release/$reason/attempt_$attempt")
            // Success needs only hasKernelVpnResidual to be false; a remaining runtime handle does
            // not block it. On success ownerState is reset to None whatever it was before.
            if (!snap.hasKernelVpnResidual) {
                ownerState = TunOwnerState.None
                logState(
                    "forceReleaseAppVpnNetworkFootprint",
                    snap,
                    "reason=$reason released=true attempt=$attempt"
                )
                runCatching {
                    SentryReporter.addBreadcrumb(
                        category = "vpn.purge",
                        message = "kernel_release ok reason=$reason attempt=$attempt",
                    )
                }
                return@withContext true
            }
            delay(KERNEL_RELEASE_RETRY_MS)
        }
        // Once the attempts have failed, the stop calls end. The method then only watches, for up
        // to 15 s at 200 ms intervals, for the system to drop the footprint by itself.
        val deadline = SystemClock.elapsedRealtime() + KERNEL_RELEASE_POLL_TIMEOUT_MS
        while (SystemClock.elapsedRealtime() < deadline) {
            invalidateKernelSignalCache()
            val snap = snapshot("kernel_release_poll/$reason")
            if (!snap.hasKernelVpnResidual) {
                ownerState = TunOwnerState.None
                logState(
                    "forceReleaseAppVpnNetworkFootprint",
                    snap,
                    "reason=$reason released=true polled=true"
                )
                return@withContext true
            }
            delay(KERNEL_RELEASE_POLL_MS)
        }
        val snap = snapshot("kernel_release/$reason/exhausted")
        // ZombieSuspected is set only when residual remains and no runtime handle exists. If a
        // handle is still present the owner state is left as it was, so callers can tell an
        // orphaned footprint from a live one.
        if (snap.hasKernelVpnResidual && !snap.hasRuntimeHandle) {
            ownerState = TunOwnerState.ZombieSuspected
        }
        logState(
            "forceReleaseAppVpnNetworkFootprint",
            snap,
            "reason=$reason released=false"
        )
        runCatching {
            SentryReporter.addBreadcrumb(
                category = "vpn.purge",
                message = "kernel_release failed reason=$reason ${snap.summary()}",
            )
        }
        // False means residual was still seen in the final snapshot; healOrphanKernelFootprint
        // escalates on it.
        false
    }

    /**
     * Aggressive force-release. Runs the standard [forceReleaseAppVpnNetworkFootprint]
     * envelope first, then — only if kernel residual remains — applies a heavier
     * envelope: more settle time after each stop and a longer terminal poll window.
     *
     * Never claims success while hasKernelVpnResidual remains.
     */
    suspend fun forceReleaseAppVpnNetworkFootprintAggressive(reason: String): Boolean =
        withContext(Dispatchers.IO) {
            invalidateKernelSignalCache()
            Log.w(TAG, "forceReleaseAppVpnNetworkFootprintAggressive: reason=$reason")
            // The standard envelope runs first under a derived reason. The heavier attempts below
            // run only if it returns false, so a total failure costs its roughly 19 s plus this
            // envelope's time.
            if (forceReleaseAppVpnNetworkFootprint("$reason/step4_preface")) {
                return@withContext true
            }

            // Four attempts of 1.5 s settling and 0.8 s retry delay add about 9.2 s, followed by a
            // 25 s poll. Together with the preface that is roughly 54 s before false is returned.
            val attempts = STEP5_SERVICE_NUKE_ATTEMPTS
            for (attempt in 0 until attempts) {
                runCatching {
                    BoxService.forceCloseTun(caller = "step5/$reason/attempt_$attempt/pre_stop")
                    BoxService.stop(
                        caller = "TunOwnershipSupervisor.step5/$reason/attempt_$attempt",
                    )
                }.onFailure {
                    Log.w(TAG, "step5 stop failed (attempt $attempt): ${it.message}")
                }
                runCatching {
                    val intent = Intent(Application.application, Settings.serviceClass())
                    Application.application.stopService(intent)
                }.onFailure {
                    Log.w(TAG, "step5 stopService failed (attempt $attempt): ${it.message}")
                }
                delay(STEP5_POST_STOP_MS)
                unbindProcessFromAllNetworks()
                invalidateKernelSignalCache()
                val snap = snapshot("step5/$reason/attempt_$attempt")
                if (!snap.hasKernelVpnResidual) {
                    ownerState = TunOwnerState.None
                    logState(
                        "forceReleaseAppVpnNetworkFootprintAggressive",
                        snap,
                        "reason=$reason released=true attempt=$attempt",
                    )
                    runCatching {
                        SentryReporter.addBreadcrumb(
                            category = "vpn.purge",
                            message = "oem_release_step5 ok reason=$reason attempt=$attempt",
                        )
                    }
                    return@withContext true
                }
                delay(STEP5_RETRY_MS)
            }

            val deadline = SystemClock.elapsedRealtime() + STEP5_POLL_TIMEOUT_MS
            // This poll only probes. It makes no further stop or unbind calls, unlike the nuclear
            // poll.
            while (SystemClock.elapsedRealtime() < deadline) {
                invalidateKernelSignalCache()
                val snap = snapshot("step5_poll/$reason")
                if (!snap.hasKernelVpnResidual) {
                    ownerState = TunOwnerState.None
                    logState(
                        "forceReleaseAppVpnNetworkFootprintAggressive",
                        snap,
                        "reason=$reason released=true polled=true",
                    )
                    return@withContext true
                }
                delay(KERNEL_RELEASE_POLL_MS)
            }
            val snap = snapshot("step5/$reason/exhausted")
            if (snap.hasKernelVpnResidual && !snap.hasRuntimeHandle) {
                ownerState = TunOwnerState.ZombieSuspected
            }
            logState(
                "forceReleaseAppVpnNetworkFootprintAggressive",
                snap,
                "reason=$reason released=false step5_exhausted",
            )
            runCatching {
                SentryReporter.addBreadcrumb(
                    category = "vpn.purge",
                    message = "oem_release_step5 exhausted reason=$reason ${snap.summary()}",
                )
            }
            false
        }

    /**
     * Heaviest release envelope, run after [forceReleaseAppVpnNetworkFootprintAggressive]
     * fails: each attempt stops the runtime and sends a burst of stopService calls, then a
     * bounded poll follows. Never kills the process.
     *
     * Success requires hasKernelVpnResidual=false.
     */
    suspend fun forceReleaseAppVpnNetworkFootprintNuclear(reason: String): Boolean =
        withContext(Dispatchers.IO) {
            invalidateKernelSignalCache()
            Log.w(TAG, "forceReleaseAppVpnNetworkFootprintNuclear: reason=$reason")
            // Runs the aggressive envelope, which in turn runs the standard one, so a full failure
            // reaches this loop only after about 54 s.
            if (forceReleaseAppVpnNetworkFootprintAggressive("$reason/step6_preface")) {
                return@withContext true
            }

            // Each attempt spends 3 × 400 ms in the stopService burst, 2 s settling and 1 s retry
            // delay, about 4.2 s in total. Five attempts add about 21 s before a 35 s poll, so the
            // whole chain can take about 110 s.
            val attempts = STEP6_SERVICE_NUKE_ATTEMPTS
            for (attempt in 0 until attempts) {
                runCatching {
                    BoxService.forceCloseTun(caller = "step6/$reason/attempt_$attempt/pre_stop")
                    BoxService.stop(
                        caller = "TunOwnershipSupervisor.step6/$reason/attempt_$attempt",
                    )
                }.onFailure {
                    Log.w(TAG, "step6 stop failed (attempt $attempt): ${it.message}")
                }
                runCatching {
                    val intent = Intent(Application.application, Settings.serviceClass())
                    // A delay also follows the last stopService call, so the burst always lasts at
                    // least 1.2 s. A throw from any call ends the burst and skips the remaining
                    // calls.
                    repeat(STEP6_STOP_SERVICE_BURST) {
                        Application.application.stopService(intent)
                        delay(STEP6_STOP_SERVICE_BURST_MS)
                    }
                }.onFailure {
                    Log.w(TAG, "step6 stopService burst failed (attempt $attempt): ${it.message}")
                }
                delay(STEP6_POST_STOP_MS)
                unbindProcessFromAllNetworks()
                invalidateKernelSignalCache()
                val snap = snapshot("step6/$reason/attempt_$attempt")
                if (!snap.hasKernelVpnResidual) {
                    ownerState = TunOwnerState.None
                    logState(
                        "forceReleaseAppVpnNetworkFootprintNuclear",
                        snap,
                        "reason=$reason released=true attempt=$attempt",
                    )
                    runCatching {
                        SentryReporter.addBreadcrumb(
                            category = "vpn.purge",
                            message = "oem_release_step6 ok reason=$reason attempt=$attempt",
                        )
                    }
                    return@withContext true
                }
                delay(STEP6_RETRY_MS)
            }

            val deadline = SystemClock.elapsedRealtime() + STEP6_POLL_TIMEOUT_MS
            while (SystemClock.elapsedRealtime() < deadline) {
                // This poll repeats the unbind on every 200 ms tick before each probe.
                unbindProcessFromAllNetworks()
                invalidateKernelSignalCache()
                val snap = snapshot("step6_poll/$reason")
                if (!snap.hasKernelVpnResidual) {
                    ownerState = TunOwnerState.None
                    logState(
                        "forceReleaseAppVpnNetworkFootprintNuclear",
                        snap,
                        "reason=$reason released=true polled=true",
                    )
                    return@withContext true
                }
                delay(KERNEL_RELEASE_POLL_MS)
            }

            val snap = snapshot("step6/$reason/exhausted")
            if (snap.hasKernelVpnResidual && !snap.hasRuntimeHandle) {
                ownerState = TunOwnerState.ZombieSuspected
            }
            logState(
                "forceReleaseAppVpnNetworkFootprintNuclear",
                snap,
                "reason=$reason released=false step6_exhausted",
            )
            runCatching {
                SentryReporter.addBreadcrumb(
                    category = "vpn.purge",
                    message = "oem_release_step6 exhausted reason=$reason ${snap.summary()}",
                )
            }
            false
        }

    /**
     * Bounded variant of the nuclear envelope: fewer attempts, shorter settle and poll
     * windows, and an abort (returning false) whenever a live runtime appears. Still
     * marks [TunOwnerState.ZombieSuspected] if orphaned kernel residual remains.
     */
    suspend fun forceReleaseAppVpnNetworkFootprintNuclearBounded(reason: String): Boolean =
        withContext(Dispatchers.IO) {
            invalidateKernelSignalCache()
            Log.w(TAG, "forceReleaseAppVpnNetworkFootprintNuclearBounded: reason=$reason")
            // Checked before any stop call, so this envelope never tears down a runtime that is
            // already running. A false return here does not mean residual was seen.
            if (abortNuclearBoundedIfLiveRuntime(reason, "pre_stop")) {
                return@withContext false
            }
            // An initial stop round with 800 ms settling and an unbind runs before the loop. Only
            // the gate above precedes it, whereas the loop checks the gate before every attempt.
            runCatching {
                BoxService.forceCloseTun(caller = "step6_bounded/$reason/pre_stop")
                BoxService.stop(
                    caller = "TunOwnershipSupervisor.step6_bounded/$reason",
                )
            }.onFailure {
                Log.w(TAG, "step6_bounded stop failed: ${it.message}")
            }
            runCatching {
                val intent = Intent(Application.application, Settings.serviceClass())
                Application.application.stopService(intent)
            }.onFailure {
                Log.w(TAG, "step6_bounded stopService failed: ${it.message}")
            }
            delay(BOUNDED_STEP6_POST_STOP_MS)
            unbindProcessFromAllNetworks()

            // Three attempts of about 1.2 s burst, 0.8 s settling and 0.5 s retry delay add about
            // 7.5 s. With the 0.8 s pre-stop settling and the 12 s poll, the bounded path gives up
            // after about 20 s, and it runs no weaker envelope first.
            val attempts = BOUNDED_STEP6_NUKE_ATTEMPTS
            for (attempt in 0 until attempts) {
                // The gate runs at the top of every attempt, so a runtime that starts between
                // attempts makes the method return false before that runtime is stopped again.
                if (abortNuclearBoundedIfLiveRuntime(reason, "attempt_$attempt")) {
                    return@withContext false
                }
                runCatching {
                    BoxService.forceCloseTun(caller = "step6_bounded/$reason/attempt_$attempt/pre_stop")
                    BoxService.stop(
                        caller = "TunOwnershipSupervisor.step6_bounded/$reason/attempt_$attempt",
                    )
                }.onFailure {
                    Log.w(TAG, "step6_bounded stop failed (attempt $attempt): ${it.message}")
                }
                runCatching {
                    val intent = Intent(Application.application, Settings.serviceClass())
                    repeat(STEP6_STOP_SERVICE_BURST) {
                        Application.application.stopService(intent)
                        delay(STEP6_STOP_SERVICE_BURST_MS)
                    }
                }.onFailure {
                    Log.w(TAG, "step6_bounded stopService burst failed (attempt $attempt): ${it.message}")
                }
                delay(BOUNDED_STEP6_POST_STOP_MS)
                unbindProcessFromAllNetworks()
                invalidateKernelSignalCache()
                val snap = snapshot("step6_bounded/$reason/attempt_$attempt")
                if (!snap.hasKernelVpnResidual) {
                    ownerState = TunOwnerState.None
                    logState(
                        "forceReleaseAppVpnNetworkFootprintNuclearBounded",
                        snap,
                        "reason=$reason released=true attempt=$attempt",
                    )
                    return@withContext true
                }
                delay(BOUNDED_STEP6_RETRY_MS)
            }

            val deadline = SystemClock.elapsedRealtime() + BOUNDED_STEP6_POLL_TIMEOUT_MS
            // The poll does not rerun the live-runtime gate; it only unbinds and probes.
            while (SystemClock.elapsedRealtime() < deadline) {
                unbindProcessFromAllNetworks()
                invalidateKernelSignalCache()
                val snap = snapshot("step6_bounded_poll/$reason")
                if (!snap.hasKernelVpnResidual) {
                    ownerState = TunOwnerState.None
                    logState(
                        "forceReleaseAppVpnNetworkFootprintNuclearBounded",
                        snap,
                        "reason=$reason released=true polled=true",
                    )
                    return@withContext true
                }
                delay(KERNEL_RELEASE_POLL_MS)
            }

            val snap = snapshot("step6_bounded/$reason/exhausted")
            if (snap.hasKernelVpnResidual && !snap.hasRuntimeHandle) {
                ownerState = TunOwnerState.ZombieSuspected
            }
            logState(
                "forceReleaseAppVpnNetworkFootprintNuclearBounded",
                snap,
                "reason=$reason released=false",
            )
            false
        }

    /** Returns true (and logs) when a live running runtime appeared, so the bounded release must stop. */
    private fun abortNuclearBoundedIfLiveRuntime(reason: String, phase: String): Boolean {
        // The gate depends on the BoxService handle and on ownerState, neither of which is cached.
        // With the e2eSyntheticLiveRuntimeUnowned debug overlay on, both conditions hold and the
        // bounded release always aborts.
        invalidateKernelSignalCache()
        val snap = snapshot("step6_bounded/$reason/live_gate/$phase")
        // A handle alone is not enough: a handle whose owner state is Stopping or ForceClosing
        // lets the release continue.
        val liveRuntime = snap.hasRuntimeHandle && snap.ownerState == TunOwnerState.Running
        if (liveRuntime) {
            Log.w(
                TAG,
                "step6_bounded abort — live runtime appeared phase=$phase reason=$reason " +
                    snap.summary(),
            )
            logState(
                "forceReleaseAppVpnNetworkFootprintNuclearBounded",
                snap,
                "reason=$reason released=false live_runtime_abort phase=$phase",
            )
            return true
        }
        return false
    }

    /**
     * Decides whether a new runtime may start, tearing down leftovers first. Runs on
     * Dispatchers.IO because snapshots may block on ConnectivityManager binder calls.
     */
    suspend fun awaitStartBarrier(
        reason: String,
        timeoutMs: Long,
    ): StartBarrierResult = withContext(Dispatchers.IO) {
        // Fast path: a snapshot that allows a new runtime and shows no lingering teardown instance
        // resets the state to None with no stop call. This is the only result with forcedFailOpen
        // false; every later path reports true, whether or not the start is allowed.
        val syncPre = snapshot(reason)
        if (syncPre.canStartNewRuntime && !syncPre.isTeardownInstanceResidual) {
            ownerState = TunOwnerState.None
            val result = StartBarrierResult(
                allowed = true,
                forcedFailOpen = false,
                snapshot = syncPre,
            )
            logState(
                "awaitStartBarrier",
                syncPre,
                "reason=$reason allowed=${result.allowed} forcedFailOpen=${result.forcedFailOpen} timeoutMs=$timeoutMs",
            )
            return@withContext result
        }
        val syncDirty = syncPre
        logState("awaitStartBarrier.dirty", syncDirty,
            "reason=$reason allowed=false timeoutMs=$timeoutMs")
        // ForceClosing is recorded before the teardown calls, so concurrent snapshots show it.
        // forceCloseTun is not wrapped, so if it throws, the exception leaves the barrier; only
        // stop is guarded.
        ownerState = TunOwnerState.ForceClosing
        lastReason = reason
        BoxService.forceCloseTun(caller = "TunOwnershipSupervisor/startBarrier/$reason")
        try {
            BoxService.stop(caller = "TunOwnershipSupervisor.awaitStartBarrier/$reason")
        } catch (t: Throwable) {
            Log.w(TAG, "BoxService.stop failed in start barrier: ${t.message}")
        }
        // The stop barrier polls for up to timeoutMs and then escalates up to twice with more stop
        // calls. An unverified result can therefore take about three times timeoutMs.
        val stop = awaitStopBarrier(
            reason = "startBarrier/$reason",
            timeoutMs = timeoutMs,
            maxEscalations = STOP_BARRIER_MAX_ESCALATIONS,
        )
        // When the stop cannot be verified, one of three branches follows: orphaned kernel
        // residual is healed, a soft stop is accepted, or anything else blocks the start with
        // ZombieSuspected.
        if (!stop.stopped) {
            val before = stop.snapshot
            // Kernel VPN residual without a runtime handle: try to heal it before deciding.
            if (before.hasKernelVpnResidual && !before.hasRuntimeHandle) {
                // The heal result is only logged. The decision rests on the fresh snapshot, so a
                // heal that returned false can still allow the start if the footprint cleared in
                // the meantime.
                val healed = healOrphanKernelFootprint("startBarrier/$reason")
                val after = snapshot("startBarrier/$reason/oem_heal_after")
                if (after.isStoppedVerified) {
                    ownerState = TunOwnerState.None
                    val result = StartBarrierResult(
                        allowed = true,
                        forcedFailOpen = true,
                        snapshot = after,
                    )
                    logState(
                        "awaitStartBarrier.oem_heal_ok",
                        after,
                        "reason=$reason allowed=${result.allowed} healed=$healed timeoutMs=$timeoutMs",
                    )
                    return@withContext result
                }
                // Still dirty after healing, so the start is refused.
                ownerState = TunOwnerState.ZombieSuspected
                val result = StartBarrierResult(
                    allowed = false,
                    forcedFailOpen = true,
                    snapshot = after,
                )
                logState(
                    "awaitStartBarrier.oem_heal_blocked",
                    after,
                    "reason=$reason allowed=${result.allowed} healed=$healed timeoutMs=$timeoutMs",
                )
                return@withContext result
            }
            // A soft stop is enough to allow the start, unless a lingering instance
            // fails to clear.
            if (before.isSoftStoppedVerified) {
                // When an instance lingers, SmClusterCutover.shouldFastWarmClear may accept the
                // snapshot as it is. Otherwise the instance is force-stopped and waited on for the
                // default 8 s.
                if (before.isTeardownInstanceResidual) {
                    if (SmClusterCutover.shouldFastWarmClear(before)) {
                        ownerState = TunOwnerState.None
                        val softResult = StartBarrierResult(
                            allowed = true,
                            forcedFailOpen = true,
                            snapshot = before,
                        )
                        logState(
                            "awaitStartBarrier.soft_allow",
                            before,
                            "reason=$reason allowed=true forcedFailOpen=true timeoutMs=$timeoutMs stopped=false softOnly=true fastWarm=true residualKernel=${before.hasKernelVpnResidual}",
                        )
                        return@withContext softResult
                    }
                    val cleared = awaitTeardownInstanceClear("startBarrier_soft/$reason")
                    val afterClear = snapshot("startBarrier_soft_after/$reason")
                    // Blocks only if the wait failed and the fresh snapshot still shows the
                    // instance. A wait that timed out but shows no residual falls through to the
                    // soft allow.
                    if (!cleared && afterClear.isTeardownInstanceResidual) {
                        ownerState = TunOwnerState.ZombieSuspected
                        val blocked = StartBarrierResult(
                            allowed = false,
                            forcedFailOpen = true,
                            snapshot = afterClear,
                        )
                        logState(
                            "awaitStartBarrier.teardown_instance_blocked",
                            afterClear,
                            "reason=$reason allowed=false timeoutMs=$timeoutMs",
                        )
                        return@withContext blocked
                    }
                }
                // The soft-allow result carries the snapshot taken before clearing, not the one
                // taken after.
                ownerState = TunOwnerState.None
                val result = StartBarrierResult(
                    allowed = true,
                    forcedFailOpen = true,
                    snapshot = before,
                )
                logState(
                    "awaitStartBarrier.soft_allow",
                    before,
                    "reason=$reason allowed=${result.allowed} forcedFailOpen=${result.forcedFailOpen} timeoutMs=$timeoutMs stopped=false softOnly=true residualKernel=${before.hasKernelVpnResidual}",
                )
                return@withContext result
            }
            ownerState = TunOwnerState.ZombieSuspected
            val result = StartBarrierResult(
                allowed = false,
                forcedFailOpen = true,
                snapshot = before,
            )
            logState(
                "awaitStartBarrier",
                before,
                "reason=$reason allowed=${result.allowed} forcedFailOpen=${result.forcedFailOpen} timeoutMs=$timeoutMs",
            )
            return@withContext result
        }
        // Stop verified, but a lingering teardown instance can still hold things up. It gets a
        // longer wait here than on the soft path.
        var after = stop.snapshot
        if (after.isTeardownInstanceResidual) {
            if (SmClusterCutover.shouldFastWarmClear(after)) {
                ownerState = TunOwnerState.None
                val softResult = StartBarrierResult(
                    allowed = true,
                    forcedFailOpen = true,
                    snapshot = after,
                )
                logState(
                    "awaitStartBarrier.teardown_instance_soft_allow",
                    after,
                    "reason=$reason allowed=true instanceOnly=true fastWarm=true timeoutMs=$timeoutMs",
                )
                return@withContext softResult
            }
            // The wait is never shorter than 8 s: a timeoutMs of 3_000 becomes 8_000, while 12_000
            // stays 12_000.
            val cleared = awaitTeardownInstanceClear(
                "startBarrier/stopped/$reason",
                timeoutMs.coerceAtLeast(8_000L),
            )
            val afterClear = snapshot("startBarrier/stopped_after_clear/$reason")
            // If the wait timed out and the instance still lingers, kernel residual decides the
            // outcome: without it the start is allowed, with it the start is refused as
            // ZombieSuspected.
            if (!cleared && afterClear.isTeardownInstanceResidual) {
                if (!afterClear.hasKernelVpnResidual) {
                    // Only the instance remains; the kernel TUN is gone.
                    ownerState = TunOwnerState.None
                    val softResult = StartBarrierResult(
                        allowed = true,
                        forcedFailOpen = true,
                        snapshot = afterClear,
                    )
                    logState(
                        "awaitStartBarrier.teardown_instance_soft_allow",
                        afterClear,
                        "reason=$reason allowed=true instanceOnly=true timeoutMs=$timeoutMs",
                    )
                    return@withContext softResult
                }
                ownerState = TunOwnerState.ZombieSuspected
                val blocked = StartBarrierResult(
                    allowed = false,
                    forcedFailOpen = true,
                    snapshot = afterClear,
                )
                logState(
                    "awaitStartBarrier.teardown_instance_blocked",
                    afterClear,
                    "reason=$reason allowed=false stopped=true kernelResidual=true timeoutMs=$timeoutMs",
                )
                return@withContext blocked
            }
            // A cleared instance replaces the snapshot, so the final result reports the state
            // after clearing.
            after = afterClear
        }
        // Every verified-stop path ends here allowed, still with forcedFailOpen true, as on every
        // path past the fast path.
        ownerState = TunOwnerState.None
        val result = StartBarrierResult(
            allowed = true,
            forcedFailOpen = true,
            snapshot = after,
        )
        logState(
            "awaitStartBarrier",
            after,
            "reason=$reason allowed=${result.allowed} forcedFailOpen=${result.forcedFailOpen} timeoutMs=$timeoutMs",
        )
        return@withContext result
    }

    /**
     * Releases a kernel VPN footprint left without a runtime handle, escalating to the
     * aggressive envelope if the standard one fails. Returns true once no residual remains.
     */
    suspend fun healOrphanKernelFootprint(reason: String): Boolean {
        // Does no work and reports success when no residual is seen, so callers need not check
        // first.
        val snap = snapshot("healOrphan/$reason/pre")
        if (!snap.hasKernelVpnResidual) return true
        // Skip while a runtime is still live.
        if (snap.hasRuntimeHandle) {
            Log.w(
                TAG,
                "healOrphanKernelFootprint: skip — runtime still active ($reason)",
            )
            return false
        }
        // Escalation stops at the aggressive envelope; the nuclear envelopes are never reached
        // from here. The worst case is about 54 s of retries and polls.
        if (forceReleaseAppVpnNetworkFootprint("healOrphan/$reason")) return true
        return forceReleaseAppVpnNetworkFootprintAggressive("healOrphan/$reason/step5")
    }

    /**
     * Force-stops a lingering runtime instance and waits until it clears or [timeoutMs]
     * elapses.
     */
    suspend fun awaitTeardownInstanceClear(
        reason: String,
        timeoutMs: Long = TEARDOWN_INSTANCE_CLEAR_TIMEOUT_MS,
    ): Boolean = withContext(Dispatchers.IO) {
        // Returns true without any stop call when no lingering instance is seen.
        val pre = snapshot("teardown_instance_clear/pre/$reason")
        if (!pre.isTeardownInstanceResidual) return@withContext true
        Log.w(TAG, "$TEARDOWN_INSTANCE_CLEAR_LOG_MARKER start reason=$reason ${pre.summary()}")
        // forceCloseTun is unguarded here too. Only stop is wrapped, so a failure in stop still
        // leads into the poll.
        BoxService.forceCloseTun(caller = "TunOwnershipSupervisor/teardownInstanceClear/$reason")
        try {
            BoxService.stop(caller = "TunOwnershipSupervisor.awaitTeardownInstanceClear/$reason")
        } catch (t: Throwable) {
            Log.w(TAG, "awaitTeardownInstanceClear stop failed: ${t.message}")
        }
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        // The wait ends with state None once either the runtime instance is gone or the snapshot
        // no longer flags it as residual. It polls every 200 ms.
        while (SystemClock.elapsedRealtime() < deadline) {
            val snap = snapshot("teardown_instance_clear/poll/$reason")
            if (!snap.currentInstancePresent || !snap.isTeardownInstanceResidual) {
                ownerState = TunOwnerState.None
                logState(
                    "awaitTeardownInstanceClear",
                    snap,
                    "reason=$reason cleared=true timeoutMs=$timeoutMs",
                )
                return@withContext true
            }
            delay(KERNEL_RELEASE_POLL_MS)
        }
        val snap = snapshot("teardown_instance_clear/exhausted/$reason")
        logState(
            "awaitTeardownInstanceClear",
            snap,
            "reason=$reason cleared=false timeoutMs=$timeoutMs",
        )
        // False leaves ownerState unchanged and lets the caller decide what to record.
        false
    }

    /**
     * Verifies that the runtime has stopped, escalating with force-close and stop calls between
     * polls. Each round polls for up to timeoutMs, so with the default two escalations and a
     * timeoutMs of 2_000 it can run about 6 s before returning stopped=false with the last
     * snapshot.
     */
    suspend fun awaitStopBarrier(
        reason: String,
        timeoutMs: Long,
        maxEscalations: Int = STOP_BARRIER_MAX_ESCALATIONS,
    ): StopBarrierResult = withContext(Dispatchers.IO) {
        var escalations = 0
        var result = pollStopBarrierOnce(reason, timeoutMs)
        while (!result.stopped && escalations < maxEscalations) {
            escalations++
            Log.w(
                TAG,
                "stop barrier escalation=$escalations reason=$reason ${result.snapshot.summary()}",
            )
            // forceCloseTun is unguarded, as in the start barrier, so an exception from it leaves
            // the barrier.
            ownerState = TunOwnerState.ForceClosing
            lastReason = reason
            BoxService.forceCloseTun(caller = "TunOwnershipSupervisor/stop/$reason")
            try {
                BoxService.stop(caller = "TunOwnershipSupervisor.awaitStopBarrier/$reason")
            } catch (t: Throwable) {
                Log.w(TAG, "stop barrier BoxService.stop failed: ${t.message}")
            }
            result = pollStopBarrierOnce(reason, timeoutMs)
        }
        result
    }

    /**
     * Always takes at least one snapshot, so a timeoutMs of 0 still returns a verified stop if the
     * first probe shows one. The deadline is checked after each snapshot, and on timeout one more
     * snapshot is taken for the result.
     */
    internal suspend fun pollStopBarrierOnce(reason: String, timeoutMs: Long): StopBarrierResult {
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        var stopped: TunOwnershipSnapshot? = null
        while (true) {
            val snap = snapshot(reason)
            if (snap.isStoppedVerified) {
                stopped = snap
                break
            }
            if (SystemClock.elapsedRealtime() >= deadline) {
                break
            }
            delay(STOP_BARRIER_POLL_MS)
        }
        val after = stopped ?: snapshot(reason)
        return StopBarrierResult(stopped = stopped != null, snapshot = after)
    }

    /**
     * Builds a point-in-time view from the owner fields, live BoxService handles read on every
     * call, and cached kernel probes. Off the main thread it probes every time; on the main thread
     * it reuses results younger than 2 s and otherwise blocks for up to 80 ms. Example: with a
     * probe at 10_000 ms, a main-thread call at 11_500 reuses it, while at 12_500 the age of 2_500
     * exceeds the TTL and a refresh runs.
     */
    fun snapshot(reason: String = lastReason): TunOwnershipSnapshot {
        val now = SystemClock.elapsedRealtime()
        val onMain = Looper.myLooper() == Looper.getMainLooper()
        // A timestamp of zero stands for an invalidated cache, so its age is taken as
        // Long.MAX_VALUE and always exceeds the TTL.
        val cacheAgeMs = if (cachedKernelSignalsAtMs > 0L) now - cachedKernelSignalsAtMs else Long.MAX_VALUE

        when {
            onMain && cacheAgeMs > KERNEL_SIGNAL_CACHE_TTL_MS -> {
                refreshKernelSignalsOnMainThread(reason = reason, cacheAgeMs = cacheAgeMs)
            }
            // Fresh enough, so the main thread reuses the cached values without probing.
            onMain -> Unit
            else -> refreshKernelSignalsFromProbe()
        }
        val appVpn = cachedAppVpnNetworkPresent
        val tunUp = cachedTunInterfaceUp
        // BoxService handles are read directly each time and never cached, so they reflect the
        // moment of the call.
        var tunFdPresent = BoxService.globalTunFd != null
        val instancePresent = BoxService.currentInstance != null
        // Starts equal to the instance flag; only a debug overlay changes it before it becomes
        // currentInstancePresent.
        var ownershipHandlePresent = instancePresent
        var kernelVpnPresent = appVpn
        var snapshotTunIfaceUp = tunUp
        var effectiveOwnerState = ownerState
        // Debug-only lab overlays that simulate residual states; each reports the
        // kernel VPN network and TUN interface as present.
        when {
            // The overlays apply only in debug builds and are checked in order, so when several
            // flags are set only the first one listed takes effect.
            BuildConfig.DEBUG && Settings.e2eSyntheticLiveRuntimeUnowned -> {
                // Live running runtime with TUN fd and handle present.
                effectiveOwnerState = TunOwnerState.Running
                Log.w(
                    TAG,
                    "e2e_synthetic_live_runtime_unowned overlay reason=$reason " +
                        "(lab A-RES-1; not a real kernel/runtime probe)",
                )
                tunFdPresent = true
                ownershipHandlePresent = true
                kernelVpnPresent = true
                snapshotTunIfaceUp = true
            }
            BuildConfig.DEBUG && Settings.e2eSyntheticFootprintWithoutOwner -> {
                // Kernel footprint with no TUN fd and no runtime handle.
                effectiveOwnerState = TunOwnerState.ZombieSuspected
                Log.w(
                    TAG,
                    "e2e_synthetic_footprint_without_owner overlay reason=$reason " +
                        "(lab Track Z; not a real kernel/runtime probe)",
                )
                tunFdPresent = false
                ownershipHandlePresent = false
                kernelVpnPresent = true
                snapshotTunIfaceUp = true
            }
            // This overlay leaves the owner state and the TUN fd flag as they are.
            BuildConfig.DEBUG && Settings.e2eSyntheticColdBootResidual -> {
                // Cold-boot residual: kernel footprint while the real handle state is kept.
                Log.w(
                    TAG,
                    "e2e_synthetic_cold_boot_residual overlay reason=$reason " +
                        "(lab Mag §4.2; not a real kernel probe)",
                )
                ownershipHandlePresent = instancePresent
                kernelVpnPresent = true
                snapshotTunIfaceUp = true
            }
        }
        // currentInstancePresent carries the handle flag after any overlay, not the raw BoxService
        // value.
        return TunOwnershipSnapshot(
            generation = generation,
            ownerState = effectiveOwnerState,
            globalTunFdPresent = tunFdPresent,
            currentInstancePresent = ownershipHandlePresent,
            appVpnNetworkPresent = kernelVpnPresent,
            tunInterfaceUp = snapshotTunIfaceUp,
            reason = reason,
        )
    }

    /**
     * Called only by snapshot() on the main thread. Any failure, including the
     * TimeoutCancellationException from withTimeout, is logged and swallowed so that snapshot()
     * always returns.
     */
    private fun refreshKernelSignalsOnMainThread(reason: String, cacheAgeMs: Long) {
        try {
            // Blocks the main thread for at most the refresh timeout; on timeout or failure the
            // previous cached values and timestamp stay in place until the probe finishes in the
            // background, so the next main-thread snapshot tries again.
            runBlocking {
                val probe = CoroutineScope(Dispatchers.IO).async { refreshKernelSignalsFromProbe() }
                withTimeout(MAIN_THREAD_KERNEL_REFRESH_TIMEOUT_MS) {
                    probe.await()
                }
            }
        } catch (t: Throwable) {
            Log.w(
                TAG,
                "$KERNEL_STALE_CACHE_REFRESH_LOG_MARKER refresh failed reason=$reason " +
                    "ageMs=$cacheAgeMs err=${t.message}",
            )
        }
    }

    /**
     * The timestamp is set only after both probes finish, so the cache age counts from the end of
     * the probe.
     */
    internal fun refreshKernelSignalsFromProbe() {
        cachedAppVpnNetworkPresent = isAppVpnNetworkPresent()
        cachedTunInterfaceUp = isTunInterfaceUp()
        cachedKernelSignalsAtMs = SystemClock.elapsedRealtime()
    }

    /**
     * A missing ConnectivityManager, or any exception during the scan, counts as no VPN network.
     * Before Android 12 a VPN network belonging to any app counts, because the UID filter is
     * skipped there.
     */
    private fun isAppVpnNetworkPresent(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val myUid = android.os.Process.myUid()
        return try {
            cm.allNetworks.any { network ->
                val caps = cm.getNetworkCapabilities(network)
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true &&
                    // The owner UID is only checked on Android 12 and later.
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || caps.ownerUid == myUid)
            }
        } catch (t: Throwable) {
            false
        }
    }

    /**
     * Matches any interface whose name begins with tun and that is up, with no check of which app
     * created it. A failure of the enumeration yields false.
     */
    private fun isTunInterfaceUp(): Boolean {
        return try {
            NetworkInterface.getNetworkInterfaces().asSequence().any { iface ->
                iface.name.startsWith("tun") && iface.isUp
            }
        } catch (t: Throwable) {
            false
        }
    }

    /**
     * Clears any `ConnectivityManager.bindProcessToNetwork(...)` binding of this process
     * (API 23+). Only touches this process's binding, not other networks.
     */
    private fun unbindProcessFromAllNetworks() {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                cm.bindProcessToNetwork(null)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "unbindProcessFromAllNetworks failed: ${t.message}")
        }
    }

    /**
     * Writes one line holding the wall-clock time, the event, the snapshot summary and the extra
     * text.
     */
    internal fun logState(
        event: String,
        snapshot: TunOwnershipSnapshot,
        extra: String = "",
    ) {
        val suffix = if (extra.isBlank()) "" else " $extra"
        val line = "ts=${System.currentTimeMillis()} event=$event ${snapshot.summary()}$suffix"
        // Only degraded events go through the Sentry logcat adapter; routine ones stay at info.
        val degraded = event.contains("dirty") ||
            extra.contains("allowed=false") ||
            extra.contains("stopped=false")
        // Example: the extra of a soft-allow result contains stopped=false, so it goes to the
        // Sentry adapter even though the start was allowed. A release failure whose extra carries
        // only released=false stays at info.
        if (degraded) {
            SentryLogcatAdapter.w(TAG, line)
        } else {
            Log.i(TAG, line)
        }
    }

    companion object {
        private const val TAG = "DradeDex.TunOwner"
        private const val KERNEL_STALE_CACHE_REFRESH_LOG_MARKER = "[KERNEL_STALE_CACHE_REFRESH]"
        private const val TEARDOWN_INSTANCE_CLEAR_LOG_MARKER = "[TEARDOWN_INSTANCE_CLEAR]"
        // Main-thread snapshots reuse kernel probe results younger than this.
        private const val KERNEL_SIGNAL_CACHE_TTL_MS = 2_000L
        /**
         * Upper bound on how long a main-thread snapshot blocks while waiting for a fresh probe.
         */
        private const val MAIN_THREAD_KERNEL_REFRESH_TIMEOUT_MS = 80L
        private const val MAIN_THREAD_CACHE_WARN_INTERVAL_MS = 5_000L
        // Standard kernel release envelope.
        private const val KERNEL_RELEASE_ATTEMPTS = 4
        private const val KERNEL_RELEASE_POST_STOP_MS = 600L
        private const val KERNEL_RELEASE_RETRY_MS = 500L
        private const val KERNEL_RELEASE_POLL_TIMEOUT_MS = 15_000L
        /**
         * Poll interval shared by the poll phases of all four envelopes and by the teardown
         * instance wait.
         */
        private const val KERNEL_RELEASE_POLL_MS = 200L
        // Aggressive envelope.
        private const val STEP5_SERVICE_NUKE_ATTEMPTS = 4
        private const val STEP5_POST_STOP_MS = 1_500L
        private const val STEP5_RETRY_MS = 800L
        private const val STEP5_POLL_TIMEOUT_MS = 25_000L
        // Nuclear envelope.
        private const val STEP6_SERVICE_NUKE_ATTEMPTS = 5
        private const val STEP6_POST_STOP_MS = 2_000L
        private const val STEP6_RETRY_MS = 1_000L
        private const val STEP6_POLL_TIMEOUT_MS = 35_000L
        private const val STEP6_STOP_SERVICE_BURST = 3
        private const val STEP6_STOP_SERVICE_BURST_MS = 400L
        // Bounded nuclear envelope.
        private const val BOUNDED_STEP6_NUKE_ATTEMPTS = 3
        private const val BOUNDED_STEP6_POST_STOP_MS = 800L
        private const val BOUNDED_STEP6_RETRY_MS = 500L
        private const val BOUNDED_STEP6_POLL_TIMEOUT_MS = 12_000L
        // Stop barrier.
        private const val STOP_BARRIER_POLL_MS = 100L
        /**
         * Default escalation count for awaitStopBarrier and for the start barrier's call to it,
         * allowing up to three poll rounds.
         */
        private const val STOP_BARRIER_MAX_ESCALATIONS = 2
        // Teardown instance clear.
        private const val TEARDOWN_INSTANCE_CLEAR_TIMEOUT_MS = 8_000L
        const val TEARDOWN_INSTANCE_CLEAR_WARM_MS = 1_200L
    }
}
