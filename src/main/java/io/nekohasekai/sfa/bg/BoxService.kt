/*
 * Runs the libbox engine inside an Android Service and moves it through the Status values that the
 * binder and the persistent notification watch. onStartCommand registers the broadcast receiver
 * and launches startCommandServer then startService on a single-thread coroutine scope.
 * stopService, postServiceClose, resetServiceFromUser and onRevoke close the TUN on the calling
 * thread and finish the rest of the teardown on an IO coroutine, where each libbox close goes
 * through closeLibboxWithDeadline. The companion holds process-wide state: the published
 * currentInstance, a global TUN descriptor guarded by its own lock, and atomic flags for an
 * engine-only stop that keeps the TUN and VpnService alive. Where both locks are held at once,
 * tunLock is taken first and globalTunLock inside it.
 */
package io.nekohasekai.sfa.bg

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import go.Seq
import io.nekohasekai.libbox.AuthService
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.sfa.Application
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.constant.Alert
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.ktx.hasPermission
import io.sentry.SentryLevel
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pro.dradedex.app.service.PostCloseInstanceNullPolicy
import pro.dradedex.app.service.observability.Owner
import pro.dradedex.app.service.observability.StopReason
import pro.dradedex.app.service.observability.SwitchClass
import pro.dradedex.app.service.observability.SwitchObservability
import pro.dradedex.app.service.statemachine.SmClusterCutover
import pro.dradedex.app.ui.main.MainActivity
import pro.dradedex.app.util.SentryReporter

/**
 * Holds the Service it runs in and the PlatformInterface passed to Libbox.newService. As a
 * CommandServerHandler it receives serviceReload, postServiceClose and the system proxy calls from
 * libbox. The constructor publishes the new object as currentInstance.
 */
class BoxService(
    private val service: Service,
    private val platformInterface: PlatformInterface,
) : CommandServerHandler {

    /**
     * State here is shared by every BoxService in the process and outlives any single instance, so
     * each close path compares object identity before clearing it.
     */
    companion object {
        private const val TAG = "DradeDex.BoxService"

        // Instance that libbox lifecycle callbacks and static helpers operate on.
        @Volatile
        @JvmStatic
        var currentInstance: BoxService? = null

        // Global reference to TUN FD - persists even when BoxService instance changes
        @Volatile
        @JvmStatic
        var globalTunFd: ParcelFileDescriptor? = null
            /**
             * Only code in this class writes it: publishGlobalTunFd stores a descriptor, and the
             * close paths null it.
             */
            private set

        // Lock for globalTunFd access (separate from tunLock to avoid deadlocks)
        private val globalTunLock = Any()

        /**
         * Stores the TUN FD in the global reference.
         */
        @JvmStatic
        fun publishGlobalTunFd(pfd: ParcelFileDescriptor) {
            // Any earlier reference is replaced here, not closed.
            synchronized(globalTunLock) {
                globalTunFd = pfd
            }
        }

        /**
         * Tells the TUN ownership supervisor that a TUN FD was released.
         * Best-effort: failures are only logged.
         */
        private fun notifyTunFdClosed(reason: String) {
            // The Hilt entry point is resolved on each call, and Throwable is caught so that a DI
            // or supervisor failure cannot escape into the TUN close path that called this.
            try {
                val entryPoint =
                    dagger.hilt.android.EntryPointAccessors.fromApplication(
                        io.nekohasekai.sfa.Application.application,
                        pro.dradedex.app.di.ServiceEntryPoint::class.java,
                    )
                // Reports the release to the supervisor with the caller's tag, so the supervisor
                // can tell which path closed the descriptor.
                entryPoint.tunOwnershipSupervisor().markTunFdClosed(reason)
            } catch (t: Throwable) {
                Log.w(TAG, "notifyTunFdClosed($reason) failed: ${t.message}")
            }
        }

        /**
         * True when currentInstance may be nulled immediately after TUN close.
         * Only possible with [SmClusterCutover.fastWarmConnectPath]; otherwise, or when the
         * probe fails, the null is deferred.
         */
        private fun allowEarlyCurrentInstanceNull(caller: String): Boolean {
            // With the fast path off, every caller defers nulling currentInstance until its
            // asynchronous cleanup has run.
            if (!SmClusterCutover.fastWarmConnectPath) return false
            // Read under globalTunLock before the probe. It is ORed with the snapshot's own flag
            // below, so a descriptor seen by either source counts as present.
            val inMemoryTun = synchronized(globalTunLock) { globalTunFd != null }
            return try {
                val entryPoint =
                    dagger.hilt.android.EntryPointAccessors.fromApplication(
                        io.nekohasekai.sfa.Application.application,
                        pro.dradedex.app.di.ServiceEntryPoint::class.java,
                    )
                val supervisor = entryPoint.tunOwnershipSupervisor()
                // The cache is cleared before the snapshot is taken, so the snapshot is not served
                // from the cleared cache.
                supervisor.invalidateKernelSignalCache()
                val snapshot = supervisor.snapshot("early_null_gate/$caller")
                // The first argument is true because the fast-path check above has already passed.
                // The result depends only on the kernel residual and on whether a descriptor is
                // still present.
                PostCloseInstanceNullPolicy.allowEarlyCurrentInstanceNull(
                    true,
                    snapshot.hasKernelVpnResidual,
                    snapshot.globalTunFdPresent || inMemoryTun,
                )
            } catch (t: Throwable) {
                // Any failure in resolving the entry point or taking the snapshot defers the null
                // rather than allowing it.
                Log.w(TAG, "allowEarlyCurrentInstanceNull($caller) probe failed: ${t.message}; defer null")
                false
            }
        }

        // Single-flight guard for the postServiceClose cleanup.
        private val postCloseInFlight = java.util.concurrent.atomic.AtomicBoolean(false)

        // Set while an engine-only stop is closing libbox in the background.
        private val engineKeepProtectionStopInFlight = java.util.concurrent.atomic.AtomicBoolean(false)

        /**
         * Stops only the libbox engine (CommandServer + BoxService) while the TUN and
         * VpnService are kept. Does not call [closeTunSafe] and does not set stopRequested.
         */
        @JvmStatic
        fun stopEngineKeepProtection(): Boolean = stopEngineKeepProtection("BoxService.stopEngineKeepProtection")

        /**
         * True from the moment stopEngineKeepProtectionBody sets the flag until its IO cleanup
         * reaches the finally block. startCommandServer waits on this flag, and postServiceClose
         * returns early while it is set.
         */
        @JvmStatic
        fun isEngineKeepProtectionStopInFlight(): Boolean =
            engineKeepProtectionStopInFlight.get()

        /**
         * Engine torn down while a TUN FD is still held. Non-mutating query.
         */
        @JvmStatic
        fun isEngineGoneKeepProtection(): Boolean {
            // With the feature flag off this is always false, whatever the engine or TUN state.
            if (!SmClusterCutover.stopEngineKeepProtectionEnabled) return false
            // Falls back to the VPNService's live BoxService when no instance is published. If
            // neither exists, nothing is held.
            val service = currentInstance ?: VPNService.liveBoxServiceOrNull() ?: return false
            // An engine that is still set means the engine is not gone, even if a TUN is held.
            if (service.boxService != null) return false
            // Checks the instance's descriptor, then the global one. Each lock is taken alone, one
            // after the other, and never nested here.
            return synchronized(service.tunLock) {
                service.fileDescriptor != null
            } || synchronized(globalTunLock) { globalTunFd != null }
        }

        /**
         * Set when an engine-only stop starts; cleared when the TUN FD is closed or the engine
         * starts successfully.
         */
        private val engineKeepProtectionSessionArmed = java.util.concurrent.atomic.AtomicBoolean(false)

        /**
         * The atomic is read only when the feature flag is on. With the flag off, stopAndAlert,
         * startService and postServiceClose all behave as though no session is armed.
         */
        @JvmStatic
        fun isEngineKeepProtectionSessionArmed(): Boolean =
            SmClusterCutover.stopEngineKeepProtectionEnabled &&
                engineKeepProtectionSessionArmed.get()

        /**
         * True only when the live service still holds a PFD and the global reference, when
         * set, is the same PFD. Denies on cross-instance or global desync.
         */
        @JvmStatic
        fun hasIdentitySafeKeptPfd(): Boolean {
            // Returns false when the feature is off, whatever the state.
            if (!SmClusterCutover.stopEngineKeepProtectionEnabled) return false
            // Without a live service in VPNService there is no kept descriptor to trust.
            val service = VPNService.liveBoxServiceOrNull() ?: return false
            val instance = currentInstance
            // Example: currentInstance is A while VPNService reports B, so the result is false
            // without looking at either descriptor.
            if (instance != null && instance !== service) return false
            // Uses the published instance when it exists; otherwise the live service holds the
            // descriptor.
            val holder = instance ?: service
            // A holder whose descriptor is null returns false here.
            val instancePfd = synchronized(holder.tunLock) {
                holder.fileDescriptor
            } ?: return false
            // Only the global reference is read here. The holder's lock was released before this
            // lock is taken.
            val globalPfd = synchronized(globalTunLock) { globalTunFd }
            // Compares by reference, not by equality. Example: the holder has PFD X and the global
            // holds X, or the global is null, so the result is true. If the global holds some
            // other PFD Y, the result is false.
            return globalPfd == null || globalPfd === instancePfd
        }

        /**
         * Callers need the identity check to pass before the engine is torn down. The TUN and
         * stopRequested are not touched on this path.
         */
        @JvmStatic
        fun stopEngineKeepProtection(caller: String): Boolean {
            // With the flag off the call is refused and nothing changes.
            if (!SmClusterCutover.stopEngineKeepProtectionEnabled) {
                Log.w(TAG, "stopEngineKeepProtection($caller) ignored: SmClusterCutover.stopEngineKeepProtectionEnabled=false")
                return false
            }
            // If currentInstance is null, the live VPNService's box service is written back into
            // the companion. hasIdentitySafeKeptPfd then sees that same object as currentInstance.
            var service = currentInstance
            if (service == null) {
                service = VPNService.liveBoxServiceOrNull()
                if (service != null) {
                    currentInstance = service
                    Log.w(TAG, "stopEngineKeepProtection($caller): recovered currentInstance from live VPNService")
                }
            }
            if (service == null) {
                Log.w(TAG, "stopEngineKeepProtection($caller): no currentInstance")
                return false
            }
            // Runs after any recovery above, so the identity check compares against the instance
            // just published.
            if (!hasIdentitySafeKeptPfd()) {
                Log.w(TAG, "stopEngineKeepProtection($caller): denied — wp5_keep_reuse_denied=missing_or_conflicting_pfd")
                return false
            }
            // Returns true once the background close has been launched, not when it finishes. Use
            // isEngineKeepProtectionStopInFlight to see whether it is still running.
            service.stopEngineKeepProtectionBody(caller)
            return true
        }

        /**
         * Closes TUN via the current instance and via the global reference, then asks the
         * system to stop the service.
         */
        @JvmStatic
        fun forceCloseTun(caller: String) {
            // The instance path goes first. closeTunSafe also clears globalTunFd when it holds the
            // same PFD, so the global fallback below only closes a descriptor the instance did not
            // own.
            val service = currentInstance
            if (service != null) {
                SentryLogcatAdapter.w(TAG, "forceCloseTun($caller): closing TUN via currentInstance")
                service.closeTunSafe("forceCloseTun/$caller")
            }

            // This catches a global descriptor that survives when currentInstance is null or
            // points at an object holding a different PFD.
            synchronized(globalTunLock) {
                val globalPfd = globalTunFd
                if (globalPfd != null) {
                    SentryLogcatAdapter.w(TAG, "forceCloseTun($caller): closing TUN via globalTunFd fallback")
                    try {
                        // The close runs while globalTunLock is held, so a concurrent
                        // publishGlobalTunFd waits until the reference has been cleared.
                        globalPfd.close()
                    } catch (e: Exception) {
                        SentryLogcatAdapter.e(TAG, "forceCloseTun($caller): globalTunFd.close() failed: ${e.message}")
                    }
                    // Cleared even when close() threw, so later checks no longer see this
                    // descriptor as held.
                    globalTunFd = null
                    // Called while globalTunLock is still held.
                    notifyTunFdClosed("forceCloseTun/$caller/global")
                }
            }
            try {
                // Stops the service class chosen by Settings, after both close attempts have run,
                // whether or not they succeeded.
                val stopIntent = Intent(Application.application, Settings.serviceClass())
                Application.application.stopService(stopIntent)
            } catch (e: Exception) {
                SentryLogcatAdapter.w(TAG, "forceCloseTun($caller): stopService fallback failed: ${e.message}")
            }
        }

        @JvmOverloads
        @JvmStatic
        fun start(
            owner: Owner = Owner.UNKNOWN,
            switchClass: SwitchClass = SwitchClass.UNKNOWN,
            caller: String = "BoxService.start",
        ) {
            // When the user's intent is off, the call returns before anything is recorded or any
            // intent is sent.
            if (!Settings.vpnIntendedOn) {
                SentryLogcatAdapter.w(TAG, "start() skipped: vpnIntendedOn=false (user disconnected)")
                return
            }
            // The event is recorded before the service intent is sent, so it is logged even if
            // startForegroundService throws.
            SwitchObservability.recordStopStartEvent(
                owner = owner,
                // The start path has no stop reason of its own.
                stopReason = StopReason.UNKNOWN,
                switchClass = switchClass,
                caller = "$caller -> BoxService.start",
                killSwitch = false,
                nextState = "Connecting",
            )
            // Android expects a service started this way to call startForeground shortly
            // afterwards.
            val intent = Intent(Application.application, Settings.serviceClass())
            ContextCompat.startForegroundService(Application.application, intent)
        }

        @JvmOverloads
        @JvmStatic
        fun stop(
            owner: Owner = Owner.UNKNOWN,
            stopReason: StopReason = StopReason.UNKNOWN,
            switchClass: SwitchClass = SwitchClass.UNKNOWN,
            caller: String = "BoxService.stop",
            killSwitch: Boolean = false,
        ) {
            // The event is recorded before any stop is attempted, with a fixed previous-state
            // label.
            SwitchObservability.recordStopStartEvent(
                owner = owner,
                stopReason = stopReason,
                switchClass = switchClass,
                caller = caller,
                killSwitch = killSwitch,
                prevState = "Connected_or_other",
                nextState = "Disconnecting",
            )
            // Built here and used only by the stopService fallback below.
            val intent = Intent(Application.application, Settings.serviceClass())

            // Ask the running service to stop through its receiver.
            val closePkgIntent =
                Intent("io.nekohasekai.sfa.SERVICE_CLOSE")
                    .setPackage(Application.application.packageName)
            // The broadcast is limited to this package. It reaches the receiver that
            // onStartCommand registers as not exported, which then calls stopService.
            Application.application.sendBroadcast(closePkgIntent)

            // Fallback in case the broadcast does not reach a running instance.
            try {
                // If the service is not running, this call has no running instance to stop.
                Application.application.stopService(intent)
            } catch (e: Exception) {
                SentryLogcatAdapter.w(TAG, "Fallback stopService failed: ${e.message}")
            }
            // The instance is captured first and cleared only if it is still the published one
            // after the probe, so an instance published in the meantime is left alone. If the
            // probe denies the early null, the instance's own deferred cleanup clears it later.
            currentInstance?.let { service ->
                if (allowEarlyCurrentInstanceNull("BoxService.stop") && currentInstance === service) {
                    currentInstance = null
                }
            }
        }

        /**
         * Updates the persistent notification text of the current instance.
         */
        @JvmStatic
        fun updateNotificationText(text: String) {
            // Does nothing when no instance is published or it has no notification.
            currentInstance?.notification?.updateStateText(text)
        }
    }

    /**
     * Runs before the properties declared below are initialized. From this point the newest
     * constructed instance is the published one until something clears it.
     */
    init {
        publishCurrentInstance("init")
    }

    /**
     * Set only at the end of a successful startService. Reload, stop, the engine-only stop and
     * postServiceClose set it back to null.
     */
    private var boxService: io.nekohasekai.libbox.BoxService? = null
    /**
     * Created by startCommandServer. stopService and stopEngineKeepProtectionBody detach it before
     * closing it.
     */
    private var commandServer: CommandServer? = null

    /**
     * The TUN descriptor owned by this instance. This class reads and clears it only while holding
     * tunLock.
     */
    @Volatile
    var fileDescriptor: ParcelFileDescriptor? = null

    /**
     * Tracks registration because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    private var receiverRegistered = false

    // Set when a stop arrives while the service is still starting.
    @Volatile
    private var stopRequested = false

    // Set while a start launched from onStartCommand is still running.
    @Volatile
    private var engineStartInFlight = false

    /**
     * Public so the companion's checks can lock on another instance's descriptor. When both locks
     * are held, take this one before globalTunLock.
     */
    val tunLock = Any()

    /**
     * Starts as Stopped, and stopService and onStartCommand branch on its value. Main-thread paths
     * set it directly; background paths use postValue or switch to Main.
     */
    private val status = MutableLiveData(Status.Stopped)
    /**
     * The binder watches the same LiveData, and stopAndAlert uses it to broadcast alerts.
     */
    private val binder = ServiceBinder(status)
    private val notification = ServiceNotification(status, service)

    /**
     * Because the scope uses a SupervisorJob, one coroutine that fails is logged and reported
     * without cancelling other work in serviceScope.
     */
    private val serviceExceptionHandler =
        CoroutineExceptionHandler { _, throwable ->
            Log.e(TAG, "Uncaught coroutine exception in service scope", throwable)
            SentryReporter.captureException(throwable, "BoxService")
        }

    /**
     * Single dedicated daemon thread that runs the service scope and the
     * libbox pause/wake calls.
     */
    private val singboxStartExecutor =
        java.util.concurrent.Executors.newSingleThreadExecutor { r ->
            Thread(r, "DradeDex-SingBoxStart").apply { isDaemon = true }
        }

    /**
     * Dedicated executor for libbox close() JNI calls, so [closeLibboxWithDeadline]
     * can stop waiting on a stuck call without blocking shared threads.
     */
    private val libboxCloseExecutor =
        java.util.concurrent.Executors.newSingleThreadExecutor { r ->
            Thread(r, "DradeDex-LibboxClose").apply { isDaemon = true }
        }

    // Upper bound for waiting on a single libbox close call.
    private val LIBBOX_CLOSE_TIMEOUT_MS = 3_000L

    /**
     * startService and serviceUpdateIdleMode share this one thread. Blocking code in one delays
     * the other; only a suspension point frees the thread.
     */
    private val singboxStartDispatcher = singboxStartExecutor.asCoroutineDispatcher()

    /**
     * Every onStartCommand launch runs here, so two normal starts never run at once. onDestroy
     * cancels this scope, and the restart-after-Stopping path uses GlobalScope instead.
     */
    private var serviceScope = CoroutineScope(SupervisorJob() + singboxStartDispatcher + serviceExceptionHandler)

    /**
     * Registered in onStartCommand and unregistered in stopService, stopAndAlert and onDestroy.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Actions not listed here are ignored.
            when (intent.action) {
                "io.nekohasekai.sfa.SERVICE_CLOSE" -> stopService()
                "io.nekohasekai.sfa.SERVICE_RESET" -> resetServiceFromUser("broadcast")
                // Only delivered when registered on Android M or later; see the filter in
                // onStartCommand.
                PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED -> serviceUpdateIdleMode()
            }
        }
    }

    /**
     * Empty until a profile has been loaded. onStartCommand shows a fixed fallback title while it
     * is blank.
     */
    private var lastProfileName = ""

    /**
     * Logs only when ownership changes, but assigns every time.
     */
    private fun publishCurrentInstance(reason: String) {
        if (currentInstance !== this) {
            Log.i(TAG, "publishCurrentInstance($reason): companion ← this")
        }
        currentInstance = this
    }

    /**
     * Identity check: cleanup from an older instance never unpublishes a newer one that replaced
     * it.
     */
    private fun clearCurrentInstanceIfMine(reason: String) {
        if (currentInstance === this) {
            currentInstance = null
            Log.i(TAG, "clearCurrentInstanceIfMine($reason): companion cleared")
        } else {
            Log.i(TAG, "clearCurrentInstanceIfMine($reason): skip (companion owned by other/null)")
        }
    }

    /**
     * Closes the TUN if this instance owns it, swallowing exceptions.
     * Safe to call from multiple exit paths.
     */
    fun closeTunSafe(caller: String) {
        // Becomes true only when a close call returns without throwing. It alone decides whether
        // the armed flag is cleared and the supervisor is told.
        var action = false
        // Holds tunLock for the whole close. globalTunLock is nested inside it, which fixes the
        // lock order for the class.
        synchronized(tunLock) {
            fileDescriptor?.let { fd ->
                Log.i(TAG, "Closing TUN interface ($caller)")
                try {
                    // If close() throws, action stays false. The field is still nulled below, so a
                    // later call finds nothing to close.
                    fd.close()
                    action = true
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "Error closing TUN ($caller): ${e.message}")
                    SentryReporter.captureException(e, "BoxService")
                }
                // Nulled whether or not the close succeeded.
                fileDescriptor = null
                // Also clear global reference
                synchronized(globalTunLock) {
                    // Only the same object is cleared from the global reference, so a different
                    // descriptor published by someone else survives.
                    if (globalTunFd === fd) {
                        globalTunFd = null
                    }
                }
            }
        }
        // Fallback: the instance-level reference is gone but the global one is still set.
        if (!action && currentInstance === this) {
            synchronized(globalTunLock) {
                // Nulled after the close attempt even if close() threw, as in the instance path.
                globalTunFd?.let { gfd ->
                    SentryLogcatAdapter.w(TAG, "Closing TUN via globalTunFd desync path ($caller)")
                    try {
                        gfd.close()
                        action = true
                    } catch (e: Exception) {
                        SentryLogcatAdapter.e(TAG, "Error closing globalTunFd ($caller): ${e.message}")
                        SentryReporter.captureException(e, "BoxService")
                    }
                    globalTunFd = null
                }
            }
        }
        // A second call after a successful close finds both references null, so it neither clears
        // the flag nor notifies again.
        if (action) {
            engineKeepProtectionSessionArmed.set(false)
            notifyTunFdClosed(caller)
        }
    }

    /**
     * Runs on whichever thread launched the start. It blocks that thread, without suspending, for
     * up to about 5s.
     */
    private fun startCommandServer() {
        // Wait for a running engine-only stop to finish closing libbox before a new CommandServer is created.
        if (engineKeepProtectionStopInFlight.get()) {
            Log.w(TAG, "startCommandServer(): waiting for keep-protection drain before recreate")
            // Example: the drain is still running after 5,000 ms, so the loop exits and the server
            // is created anyway. That is about 250 polls of 20 ms.
            val deadline = System.currentTimeMillis() + 5_000L
            while (engineKeepProtectionStopInFlight.get() && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(20)
                } catch (_: InterruptedException) {
                    // An interrupt ends the wait at once and creation continues.
                    break
                }
            }
        }
        // Created with this object as its handler, so libbox calls back into serviceReload and
        // postServiceClose on this instance.
        val commandServer = CommandServer(this, 300)
        commandServer.start()
        // Assigned only after start() returns, so a start that throws leaves the field unchanged.
        // Callers turn that failure into a StartCommandServer alert.
        this.commandServer = commandServer
    }

    /**
     * Called at the top of both start paths in onStartCommand. stopService may still set the flag
     * again while startService runs.
     */
    private fun clearStaleStopRequestBeforeStart(reason: String) {
        // A fresh start must not inherit a stop flag from an earlier lifecycle.
        if (stopRequested) {
            Log.i(TAG, "Clearing stale stop request before start ($reason)")
        }
        // Assigned unconditionally; the check above only controls the log line.
        stopRequested = false
    }

    /**
     * Runs after startCommandServer, on serviceScope or, on the restart path, on an IO thread.
     * Each failure ends in stopAndAlert, which also covers any exception the outer catch receives.
     * boxService is published only at the very end, after every stop and permission check has
     * passed.
     */
    private suspend fun startService() {
        // Republished in case a stop path unpublished this instance while the start was queued.
        publishCurrentInstance("startService")
        Log.d(TAG, ">>> startService() CALLED")
        try {
            Log.d(TAG, ">>> try block started")
            // Shows the previous profile name, or an empty one on the first run, until the profile
            // has been read.
            withContext(Dispatchers.Main) {
                notification.show(lastProfileName, R.string.status_starting)
            }
            val selectedProfileId = Settings.selectedProfile
            Log.d(TAG, ">>> selectedProfileId = $selectedProfileId")
            // A value of -1 means no profile is selected, which is reported like an empty
            // configuration.
            if (selectedProfileId == -1L) {
                stopAndAlert(Alert.EmptyConfiguration)
                return
            }
            val profile = ProfileManager.get(selectedProfileId)
            Log.d(TAG, ">>> profile = $profile")
            if (profile == null) {
                stopAndAlert(Alert.EmptyConfiguration)
                return
            }
            // Read on the calling thread. A missing or unreadable file throws into the outer catch
            // and becomes a StartService alert.
            val content = File(profile.typed.path).readText()
            Log.d(TAG, ">>> config loaded, ${content.length} bytes")
            if (content.isBlank()) {
                stopAndAlert(Alert.EmptyConfiguration)
                return
            }
            lastProfileName = profile.name
            withContext(Dispatchers.Main) {
                notification.show(lastProfileName, R.string.status_starting)
            }
            // Reset any leftover monitor state before starting it again.
            DefaultNetworkMonitor.stopNow()
            Log.d(TAG, ">>> DefaultNetworkMonitor.start()")
            // A dead channel from a previous run is reset and retried once; other errors propagate.
            try {
                DefaultNetworkMonitor.start()
                Log.d(TAG, ">>> DefaultNetworkMonitor.start() OK")
            } catch (e: Exception) {
                val msg = e.message ?: ""
                // The message is matched without regard to case. If the retry fails too, the
                // exception reaches the outer catch.
                if (msg.contains("Channel was cancelled", true) ||
                    msg.contains("Channel was closed", true)
                ) {
                    SentryLogcatAdapter.w(
                        io.nekohasekai.sfa.bg.BoxService.TAG,
                        "DefaultNetworkMonitor.start() channel-dead (${e.message}) — retry once",
                    )
                    DefaultNetworkMonitor.stopNow()
                    DefaultNetworkMonitor.start()
                    Log.i(TAG, ">>> DefaultNetworkMonitor.start() OK after retry")
                } else {
                    throw e
                }
            }
            // The setting is inverted: disableMemoryLimit=true passes false to libbox.
            Libbox.setMemoryLimit(!Settings.disableMemoryLimit)
            Log.d(TAG, ">>> Checking AuthService before newService()...")
            // The auth service may not exist yet; while the user wants the VPN on, retry every 2s up to 3 times.
            val maxRetries = if (Settings.vpnIntendedOn) 3 else 0
            var authService: AuthService? = null
            for (attempt in 0..maxRetries) {
                try {
                    val appCtx = service.applicationContext
                    val entryPoint = dagger.hilt.android.EntryPointAccessors.fromApplication(
                        appCtx,
                        pro.dradedex.app.di.ServiceEntryPoint::class.java,
                    )
                    authService = entryPoint.libboxAuthServiceProvider().getAuthService()
                } catch (t: Exception) {
                    SentryLogcatAdapter.e(TAG, "Failed to get AuthService (attempt ${attempt + 1})", t)
                    SentryReporter.captureException(t, "BoxService")
                    authService = null
                }
                if (authService != null) break
                if (attempt < maxRetries) {
                    SentryLogcatAdapter.w(TAG, "AuthService null, retry ${attempt + 1}/$maxRetries in 2s...")
                    // Suspends rather than blocks, so work queued on serviceScope's thread, such
                    // as pause or wake, can run during the wait.
                    kotlinx.coroutines.delay(2000L)
                }
            }
            if (authService == null) {
                SentryLogcatAdapter.e(TAG, "[FAIL] AuthService not available after ${maxRetries + 1} attempts - refusing to connect!")
                stopAndAlert(Alert.CreateService, "Authentication service not initialized. Please re-login.")
                return
            }
            // Credentials are checked before newService, so no engine object is created for a user
            // without them.
            if (!authService.hasCredentials()) {
                SentryLogcatAdapter.e(TAG, "[FAIL] AuthService has no discovery credentials - refusing to connect!")
                SentryLogcatAdapter.e(TAG, "   This would cause V1 fallback with shared key instead of per-user key")
                stopAndAlert(Alert.CreateService, "VPN credentials not loaded. Please re-login.")
                return
            }
            Log.i(TAG, "[OK] AuthService ready with discovery credentials")

            Log.d(TAG, ">>> calling Libbox.newService()...")
            // On failure nothing has been created yet, so no libbox reference needs releasing.
            val newService = try {
                Libbox.newService(content, platformInterface)
            } catch (e: Exception) {
                Log.d(TAG, ">>> Libbox.newService() FAILED: ${e.message}", e)
                stopAndAlert(Alert.CreateService, e.message)
                return
            }
            Log.d(TAG, ">>> newService created successfully!")
            // Set AuthService for V2 Discovery
            try {
                // A failure here is only logged and reported; the start goes on.
                newService.setAuthService(authService)
                Log.i(TAG, "[OK] AuthService set for V2 Discovery")
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "Failed to set AuthService", e)
                SentryReporter.captureException(e, "BoxService")
            }
            // Check stopRequested flag before starting sing-box
            if (stopRequested) {
                Log.i(TAG, "Stop requested before start, cleaning up")
                newService.close()
                closeTunSafe("pre-start cleanup")
                Seq.destroyRef(newService.refnum)
                stopRequested = false
                Settings.startedByUser = false
                withContext(Dispatchers.Main) {
                    status.value = Status.Stopped
                    this@BoxService.service.stopSelf()
                }
                return
            }
            // Exceptions from start() are handled here so cleanup can depend on the
            // keep-protection session and on stopRequested.
            try {
                newService.start()
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "newService.start() failed: ${e.message}", e)
                // Under a keep-protection session the TUN and VpnService are left alone.
                val keepProtectionArmed = isEngineKeepProtectionSessionArmed()
                if (keepProtectionArmed) {
                    SentryLogcatAdapter.w(
                        TAG,
                        "newService.start() failed under WP-5 keep-protection session — skip closeTunSafe (start failure cleanup); keep TUN/VpnService",
                    )
                } else {
                    closeTunSafe("start failure cleanup")
                }
                // The failed engine is closed and released on a background IO coroutine, so this
                // coroutine goes on to report without waiting. Each step's failure is ignored.
                GlobalScope.launch(Dispatchers.IO) {
                    runCatching { newService.close() }
                    runCatching { Seq.destroyRef(newService.refnum) }
                }
                // A stop that arrived during the failed start ends quietly with Stopped, and the
                // TUN is closed even if a session was armed.
                if (stopRequested) {
                    Log.i(TAG, "newService.start() failed after stop request -- completing stop without alert")
                    stopRequested = false
                    // Cleared before the close so that the session ends along with the stop.
                    engineKeepProtectionSessionArmed.set(false)
                    closeTunSafe("start failure cleanup/stopRequested")
                    Settings.startedByUser = false
                    withContext(Dispatchers.Main) {
                        status.value = Status.Stopped
                        this@BoxService.service.stopSelf()
                    }
                    return
                }
                stopAndAlert(Alert.StartService, e.message)
                SentryReporter.captureException(e, "BoxService")
                return
            }
            // A second check: a stop may have arrived while start() was running, after the first
            // check had passed.
            if (stopRequested) {
                Log.i(TAG, "Stop requested during start, cleaning up")
                newService.close()
                closeTunSafe("post-start cleanup")
                Seq.destroyRef(newService.refnum)
                stopRequested = false
                Settings.startedByUser = false
                withContext(Dispatchers.Main) {
                    status.value = Status.Stopped
                    this@BoxService.service.stopSelf()
                }
                return
            }
            // The permission depends on the SDK: fine location before Android Q, background
            // location from Q on. Without it the engine is torn down and the user is asked.
            if (newService.needWIFIState()) {
                val wifiPermission = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    Manifest.permission.ACCESS_FINE_LOCATION
                } else {
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                }
                if (!service.hasPermission(wifiPermission)) {
                    newService.close()
                    closeTunSafe("wifi permission denied")
                    Seq.destroyRef(newService.refnum)
                    stopAndAlert(Alert.RequestLocationPermission)
                    return
                }
            }
            // Publishing the engine and clearing the armed flag ends any keep-protection session,
            // so a later failure closes the TUN normally again.
            boxService = newService
            // Connects the running CommandServer to the new engine. The server may have been
            // created before this engine existed, or reused by serviceReload.
            commandServer?.setService(newService)
            engineKeepProtectionSessionArmed.set(false)
            Log.i(TAG, "[OK] VPN service started (lazy connection mode)")
            // postValue because this may run off the main thread. The value lands asynchronously,
            // after the code that follows.
            status.postValue(Status.Started)
            withContext(Dispatchers.Main) {
                notification.show(lastProfileName, R.string.status_started)
            }
            notification.start()
        } catch (e: Exception) {
            stopAndAlert(Alert.StartService, e.message)
            SentryReporter.captureException(e, "BoxService")
        }
    }

    /**
     * Called by libbox and by setSystemProxyEnabled. It closes the TUN and the engine on the
     * calling thread, then queues a fresh startService on serviceScope. The existing CommandServer
     * is kept and only detached and reset.
     */
    override fun serviceReload() {
        notification.close()
        status.postValue(Status.Starting)
        // Closes the TUN whether or not a keep-protection session is armed.
        closeTunSafe("serviceReload")
        boxService?.apply {
            runCatching {
                close()
            }.onFailure {
                writeLog("service: error when closing: $it")
            }
            // Releases the Go reference even if close() failed.
            Seq.destroyRef(refnum)
        }
        commandServer?.setService(null)
        commandServer?.resetLog()
        boxService = null
        serviceScope.launch {
            startService()
        }
    }

    // Closes libbox (CommandServer + BoxService) in the background while the TUN and VpnService stay up.
    private fun stopEngineKeepProtectionBody(caller: String) {
        // Callers go through stopEngineKeepProtection, which has already checked the feature flag
        // and the descriptor identity.
        Log.i(TAG, "stopEngineKeepProtectionBody($caller): closing libbox, keeping TUN/VpnService")
        // Both flags are set before the fields are cleared. A postServiceClose fired by the close
        // below therefore sees the stop in flight and leaves the TUN alone.
        engineKeepProtectionStopInFlight.set(true)
        engineKeepProtectionSessionArmed.set(true)
        val serviceToClose = boxService
        val serverToClose = commandServer
        // Nulled synchronously so that isEngineGoneKeepProtection and onStartCommand see the
        // engine as gone at once, while the close itself still runs.
        boxService = null
        commandServer = null
        // Stops the monitor synchronously; startService stops and restarts it on the next start.
        DefaultNetworkMonitor.stopNow()
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // The server is closed before the engine. Each step gets its own 3s deadline, but
                // both run on the single close thread, so the second waits behind a first one that
                // is stuck.
                closeLibboxWithDeadline("commandServer/keepProtection") {
                    serverToClose?.runCatching { setService(null) }
                    serverToClose?.runCatching { close() }?.onFailure { cause ->
                        SentryLogcatAdapter.w(TAG, "CommandServer close (keepProtection) failed: ${cause.message}")
                    }
                    serverToClose?.runCatching { Seq.destroyRef(refnum) }?.onFailure { cause ->
                        SentryLogcatAdapter.w(TAG, "CommandServer destroyRef (keepProtection) failed: ${cause.message}")
                    }
                }
                closeLibboxWithDeadline("boxService/keepProtection") {
                    serviceToClose?.runCatching { close() }?.onFailure { cause ->
                        writeLog("service: error when closing (keepProtection): $cause")
                    }
                    serviceToClose?.runCatching { Seq.destroyRef(refnum) }?.onFailure { cause ->
                        SentryLogcatAdapter.w(TAG, "BoxService destroyRef (keepProtection) failed: ${cause.message}")
                    }
                }
            } catch (throwable: Exception) {
                SentryLogcatAdapter.e(TAG, "stopEngineKeepProtectionBody cleanup failed", throwable)
                SentryReporter.captureException(throwable, "BoxService")
            } finally {
                // Cleared even if cleanup failed or a deadline expired, so a startCommandServer
                // waiting on this flag is released.
                engineKeepProtectionStopInFlight.set(false)
            }
        }
    }

    // Called by libbox when it shuts the service down on its own.
    // The TUN is closed synchronously; the rest of the cleanup runs on a worker coroutine.
    override fun postServiceClose() {
        // An engine-only stop owns the TUN and service state.
        if (engineKeepProtectionStopInFlight.get()) {
            // Returns while the engine-only stop is running, leaving TUN, status and
            // currentInstance unchanged.
            SentryLogcatAdapter.w(
                TAG,
                "postServiceClose() during stopEngineKeepProtection — skipping closeTunSafe/stopSelf (keep protection)",
            )
            return
        }
        // An armed session ignores libbox's own close unless a stop was asked for, in which case
        // normal teardown follows.
        if (isEngineKeepProtectionSessionArmed() && !stopRequested) {
            SentryLogcatAdapter.w(
                TAG,
                "postServiceClose() during WP-5 keep-protection session — " +
                    "skipping closeTunSafe/stopSelf (session armed; stopRequested=false)",
            )
            return
        }
        // Single-flight: ignore overlapping calls while a cleanup is running.
        if (!postCloseInFlight.compareAndSet(false, true)) {
            SentryLogcatAdapter.w(TAG, "postServiceClose() ignored: shutdown already in flight")
            return
        }
        Log.i(TAG, "postServiceClose() called by libbox - closing TUN and stopping service")
        // The TUN is closed before any asynchronous work is queued.
        closeTunSafe("postServiceClose (sync)")
        DefaultNetworkMonitor.stopNow()
        // Probed after the TUN close above, so the snapshot is taken after the descriptor has been
        // released.
        val allowEarlyNull = allowEarlyCurrentInstanceNull("postServiceClose")
        if (allowEarlyNull) {
            clearCurrentInstanceIfMine("postServiceClose/early")
        } else {
            Log.i(TAG, "postServiceClose: deferring currentInstance=null (kernel residual or warm path off)")
        }
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // No-op if the sync call already closed it.
                closeTunSafe("postServiceClose")
                // Only the Go reference is released here. Unlike the other paths, close() is not
                // called on the engine.
                boxService?.let { srv ->
                    try {
                        Seq.destroyRef(srv.refnum)
                    } catch (e: Exception) {
                        SentryLogcatAdapter.e(TAG, "Error destroying boxService ref: ${e.message}")
                        SentryReporter.captureException(e, "BoxService")
                    }
                }
                boxService = null
                stopRequested = false
                Settings.startedByUser = false
                // Notification, status and stopSelf are updated together on the main thread.
                withContext(Dispatchers.Main) {
                    notification.close()
                    status.value = Status.Stopped
                    this@BoxService.service.stopSelf()
                }
                // The deferred null runs after stopSelf has been queued on the main thread.
                if (!allowEarlyNull) {
                    clearCurrentInstanceIfMine("postServiceClose/deferred")
                }
                // No restart here; the service's onDestroy schedules the restore.
                if (Settings.vpnIntendedOn) {
                    Log.i(
                        TAG,
                        "postServiceClose: sing-box closed while intent=ON — no direct FGS restart; " +
                            "onDestroy schedules Worker",
                    )
                    SentryReporter.addBreadcrumb(
                        "box_service",
                        "post_close_no_auto_restart",
                        mapOf(
                            "vpn_intended_on" to "true",
                            "status_at_close" to status.value.toString(),
                            "restore" to "vpn_service_on_destroy_worker",
                        ),
                        SentryLevel.INFO,
                    )
                }
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "postServiceClose cleanup failed", e)
                SentryReporter.captureException(e, "BoxService")
            } finally {
                // Reset only after the whole cleanup has run, so calls in the meantime are
                // ignored.
                postCloseInFlight.set(false)
            }
        }
    }

    /**
     * Fields are filled in only when the host service is a VPNService; for any other host the
     * object is returned as constructed.
     */
    override fun getSystemProxyStatus(): SystemProxyStatus {
        val status = SystemProxyStatus()
        val service = service
        // Copied into a local val above so the smart cast to VPNService holds.
        if (service is VPNService) {
            status.available = service.systemProxyAvailable
            status.enabled = service.systemProxyEnabled
        }
        return status
    }

    /**
     * Handled by a full serviceReload; this method does not read isEnabled.
     */
    override fun setSystemProxyEnabled(isEnabled: Boolean) {
        serviceReload()
    }

    /**
     * Pauses or wakes sing-box when the device enters or leaves Doze.
     * Pausing only happens with the compat setting on; waking always happens.
     */
    private fun serviceUpdateIdleMode() {
        // The engine is captured at broadcast time, so the queued task uses that object even if
        // the field changes before the task runs.
        val boxService = boxService ?: return
        // The idle state is read on the receiver thread when the broadcast arrives, not when the
        // task runs.
        val actuallyIdle = io.nekohasekai.sfa.Application.powerManager.isDeviceIdleMode
        val compatEnabled = Settings.vpnDozePauseCompatEnabled
        // pause()/wake() may block inside JNI, so they run on the start executor
        // instead of the receiver thread.
        singboxStartExecutor.execute {
            try {
                // Leaving idle always calls wake, whatever the compat setting. Entering idle
                // pauses only when it is on.
                if (actuallyIdle) {
                    if (compatEnabled) {
                        Log.i(TAG, "Device entering Doze — pausing sing-box (compat mode ON)")
                        boxService.pause()
                    } else {
                        Log.i(TAG, "Device entering Doze — pause skipped (compat mode OFF)")
                    }
                } else {
                    if (compatEnabled) {
                        Log.i(TAG, "Device exiting Doze — waking sing-box")
                    } else {
                        Log.i(TAG, "Device exiting Doze — wake nudge (compat mode OFF)")
                    }
                    boxService.wake()
                }
            } catch (t: Throwable) {
                SentryLogcatAdapter.e(TAG, "serviceUpdateIdleMode JNI failed", t)
                SentryReporter.captureException(t, "BoxService")
            }
        }
    }

    /**
     * Polls until a DNS lookup succeeds or [maxWaitMs] has passed.
     */
    private suspend fun waitForDnsReadiness(maxWaitMs: Long = 15_000L): Boolean {
        // Measured from the first attempt, so the time spent in each lookup counts toward the
        // limit.
        val startTime = System.currentTimeMillis()
        var attempts = 0

        while (true) {
            val elapsed = System.currentTimeMillis() - startTime
            // Example: lookups fail at once with the default 15,000 ms. Attempts run at about 0,
            // 2, 4 ... 14s, eight in all, and the check at about 16s returns false.
            if (elapsed >= maxWaitMs) {
                SentryLogcatAdapter.w(TAG, "DNS readiness check: TIMEOUT after $attempts attempts (${maxWaitMs}ms)")
                return false
            }

            attempts++
            try {
                // The blocking lookup runs on the IO dispatcher so the caller's thread is not
                // held.
                withContext(Dispatchers.IO) { InetAddress.getByName("dns-check.example") }
                val resolveTime = System.currentTimeMillis() - startTime
                Log.i(TAG, "DNS readiness check: OK after $attempts attempts (${resolveTime}ms)")
                return true
            } catch (e: Exception) {
                // Logs only the first failure, so a long wait does not write a line per attempt.
                if (attempts == 1) {
                    SentryLogcatAdapter.w(TAG, "DNS readiness check: not ready yet (${e.message}), polling...")
                }
                delay(2000) // Wait 2 seconds between attempts
            }
        }
    }

    /**
     * Reached from the close broadcast, from onRevoke and from resetServiceFromUser. Repeated
     * calls after the first return at the status check below.
     */
    private fun stopService() {
        val currentStatus = status.value
        if (currentStatus == Status.Stopped || currentStatus == Status.Stopping) {
            Log.i(TAG, "stopService() skipped: already $currentStatus")
            return
        }
        Log.i(TAG, "stopService() called, current status: $currentStatus")
        // During Starting the flag is what tells startService to stop. The early branch below is
        // used only when no engine has been published yet.
        if (currentStatus == Status.Starting) {
            Log.i(TAG, "Setting stopRequested flag for Starting state")
            stopRequested = true
            // Without a boxService yet, startService() sees the flag and cleans up itself.
            if (boxService == null) {
                Log.i(TAG, "boxService is null, startService will handle cleanup")
                if (receiverRegistered) {
                    service.unregisterReceiver(receiver)
                    receiverRegistered = false
                }
                // The early branch closes the TUN whatever the user's intent; only the full path
                // below may defer it.
                closeTunSafe("stopService early cleanup (sync)")
                DefaultNetworkMonitor.stopNow()
                val allowEarly = allowEarlyCurrentInstanceNull("stopService/early")
                if (allowEarly) {
                    clearCurrentInstanceIfMine("stopService/early")
                }
                // startedByUser, status and stopSelf are updated on an IO coroutine, so this
                // receiver call returns first.
                GlobalScope.launch(Dispatchers.IO) {
                    Settings.startedByUser = false
                    withContext(Dispatchers.Main) {
                        status.value = Status.Stopped
                        service.stopSelf()
                    }
                    if (!allowEarly) {
                        clearCurrentInstanceIfMine("stopService/deferred")
                    }
                }
                return
            }
        }
        // Setting Stopping first makes a second broadcast return at the status check above.
        status.value = Status.Stopping
        stopRequested = true
        if (receiverRegistered) {
            service.unregisterReceiver(receiver)
            receiverRegistered = false
        }
        notification.close()
        // With the user's intent OFF the TUN is closed later in the async teardown instead of here.
        val deferSafeclose = !Settings.vpnIntendedOn
        if (deferSafeclose) {
            Log.i(TAG, "stopService user_off_paired_teardown: defer sync closeTun")
        } else {
            closeTunSafe("stopService (sync)")
        }
        DefaultNetworkMonitor.stopNow()
        val allowEarly = allowEarlyCurrentInstanceNull("stopService")
        if (allowEarly) {
            clearCurrentInstanceIfMine("stopService/early")
        }
        // Use GlobalScope to ensure cleanup completes even if serviceScope is cancelled
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // The fields are captured and nulled first, so other paths see no engine while
                // these objects are being closed.
                val service = boxService
                val server = commandServer
                boxService = null
                commandServer = null
                Settings.startedByUser = false

                // Status becomes Stopped before libbox is closed. A restart waiting in
                // onStartCommand may proceed while the close below is still running.
                withContext(Dispatchers.Main) {
                    status.value = Status.Stopped
                    this@BoxService.service.stopSelf()
                }

                if (deferSafeclose) {
                    closeTunSafe("stopService user_off_paired_backup")
                }
                if (!allowEarly) {
                    clearCurrentInstanceIfMine("stopService/deferred")
                }

                // CommandServer first, then BoxService, each bounded by a deadline.
                closeLibboxWithDeadline("commandServer") {
                    server?.runCatching { setService(null) }
                    server?.runCatching { close() }?.onFailure { e ->
                        SentryLogcatAdapter.w(TAG, "CommandServer close failed: ${e.message}")
                    }
                    server?.runCatching { Seq.destroyRef(refnum) }?.onFailure { e ->
                        SentryLogcatAdapter.w(TAG, "CommandServer destroyRef failed: ${e.message}")
                    }
                }
                closeLibboxWithDeadline("boxService") {
                    service?.runCatching { close() }?.onFailure { e ->
                        writeLog("service: error when closing: $e")
                    }
                    service?.runCatching { Seq.destroyRef(refnum) }?.onFailure { e ->
                        SentryLogcatAdapter.w(TAG, "BoxService destroyRef failed: ${e.message}")
                    }
                }
                // Cleared only after both close steps return. An exception in this block leaves it
                // set until a start clears it.
                stopRequested = false
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "Shutdown cleanup failed", e)
                SentryReporter.captureException(e, "BoxService")
            }
        }
    }

    /**
     * Runs a libbox close on the dedicated executor and waits at most
     * [LIBBOX_CLOSE_TIMEOUT_MS]. On timeout the task is left running (cancelled
     * without interrupt) and the caller continues.
     */
    private fun closeLibboxWithDeadline(opName: String, close: () -> Unit) {
        // Runs on the single close thread, so concurrent callers' close tasks run one after
        // another, never in parallel.
        val future = libboxCloseExecutor.submit(Runnable { close() })
        try {
            // Example: close blocks for 10s. The caller gives up at 3,000 ms, while the task keeps
            // the close thread busy until it returns.
            future.get(LIBBOX_CLOSE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            SentryLogcatAdapter.e(
                TAG,
                "$opName.close() exceeded ${LIBBOX_CLOSE_TIMEOUT_MS}ms deadline — libbox wedge suspected",
            )
            // Reporting failures are swallowed so that the timeout path itself cannot throw.
            runCatching {
                SentryReporter.captureMessage(
                    "libbox JNI close exceeded deadline",
                    "BoxService",
                    mapOf(
                        "libbox_jni_timeout" to "true",
                        "operation" to opName,
                        "timeout_ms" to LIBBOX_CLOSE_TIMEOUT_MS.toString(),
                    ),
                    SentryLevel.ERROR,
                )
            }
            // cancel(false) does not interrupt a running task, so a stuck JNI call keeps the close
            // thread until it returns.
            future.cancel(false)
        } catch (e: Throwable) {
            SentryLogcatAdapter.w(TAG, "$opName.close() raised: ${e.message}")
        }
    }

    /**
     * Reached from the reset broadcast and from a reset intent in onStartCommand.
     */
    private fun resetServiceFromUser(source: String) {
        SentryLogcatAdapter.w(TAG, "User reset requested from $source")
        // Clear the user's intent before teardown so nothing revives the TUN.
        pro.dradedex.app.core.intent.UserIntent.setOff(
            pro.dradedex.app.core.intent.UserIntent.Source.SERVICE_RESET_BROADCAST,
            "BoxService.reset/$source",
        )
        // Session flags are cleared before teardown, whatever status the service is in.
        Settings.vpnExitedWithError = false
        Settings.vpnSessionAlive = false
        Settings.startedByUser = false
        try {
            pro.dradedex.app.bg.VpnReconnectWorker.cancel(service.applicationContext)
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "Failed to cancel reconnect worker during reset: ${e.message}")
        }
        // The TUN is closed here in both branches below.
        closeTunSafe("user reset/$source")

        val currentStatus = status.value
        // Already stopped or stopping: there is no teardown to run, so this path unpublishes,
        // closes the notification and stops the service itself.
        if (currentStatus == Status.Stopped || currentStatus == Status.Stopping) {
            clearCurrentInstanceIfMine("userReset/$source")
            try {
                notification.close()
            } catch (e: Exception) {
                SentryLogcatAdapter.w(TAG, "Notification close during reset failed: ${e.message}")
            }
            service.stopSelf()
            return
        }

        // The intent is now off, so stopService takes its deferred-close branch, whose backup
        // close finds the TUN already closed here.
        stopService()
    }

    /**
     * Suspends while it switches to IO and then to Main, so it must be called from a coroutine.
     * Every startService failure and a failure of startCommandServer end here.
     */
    private suspend fun stopAndAlert(type: Alert, message: String? = null) {
        Log.i(TAG, "stopAndAlert() called: type=$type, message=$message")
        // Under a keep-protection session the TUN, status and startedByUser are left as they are.
        val keepProtectionArmed = isEngineKeepProtectionSessionArmed()
        // When no session is armed, the TUN is closed on the IO dispatcher.
        if (!keepProtectionArmed) {
            Settings.startedByUser = false
            withContext(Dispatchers.IO) {
                closeTunSafe("stopAndAlert")
            }
        } else {
            SentryLogcatAdapter.w(
                TAG,
                "stopAndAlert under WP-5 keep-protection session — skip closeTunSafe/Status.Stopped/startedByUser clear (type=$type)",
            )
        }
        withContext(Dispatchers.Main) {
            // Receiver and notification are handled on the main thread, and only when no session
            // is armed.
            if (!keepProtectionArmed) {
                if (receiverRegistered) {
                    service.unregisterReceiver(receiver)
                    receiverRegistered = false
                }
                notification.close()
                status.value = Status.Stopped
            }
            // The alert is broadcast in both cases. Clients receive the enum's ordinal, so they
            // must read it against the same Alert order.
            binder.broadcast { callback ->
                callback.onServiceAlert(type.ordinal, message)
            }
        }
    }

    /**
     * Returns START_STICKY whenever a start is launched or already under way. Refusals, and a
     * reset intent, return START_NOT_STICKY.
     */
    internal fun onStartCommand(intent: Intent? = null): Int {
        // A reset intent runs no start logic and needs no check of the user's intent.
        if (intent?.action == "io.nekohasekai.sfa.SERVICE_RESET") {
            resetServiceFromUser("onStartCommand")
            return Service.START_NOT_STICKY
        }
        val currentStatus = status.value
        // While already starting or started, a new command can only restart an engine that is
        // missing; otherwise it is ignored.
        if (currentStatus == Status.Starting || currentStatus == Status.Started) {
            // Republished even when the command will be ignored.
            publishCurrentInstance("onStartCommand/already-$currentStatus")
            // An engine stopped under keep-protection is restarted; anything else is ignored.
            val shouldRecoverEngine = currentInstance?.let { instance ->
                instance.boxService == null
            } ?: false
            // Proceeds only when no start is in flight and either a TUN is held with no engine, or
            // the feature is on and the engine is null. Example: Started, flag on, no engine, no
            // TUN: engineGone is false but shouldRecoverEngine is true, so the restart goes ahead.
            if (engineStartInFlight || (!isEngineGoneKeepProtection() &&
                (!SmClusterCutover.stopEngineKeepProtectionEnabled || !shouldRecoverEngine))
            ) {
                Log.i(TAG, "onStartCommand() ignored: already $currentStatus")
                return Service.START_STICKY
            }
            Log.i(
                TAG,
                "onStartCommand(): WP-5.1 engine-only restart under kept protection " +
                    "(status=$currentStatus engineGone=${isEngineGoneKeepProtection()} libboxGone=$shouldRecoverEngine)",
            )
        }
        // Checked only after the status check above, so an ignored command returns before this
        // point.
        if (!Settings.vpnIntendedOn) {
            SentryLogcatAdapter.w(
                TAG,
                "onStartCommand() blocked: vpnIntendedOn=false (user disconnected)",
            )
            notification.show(lastProfileName.ifBlank { "VPN Mesh" }, R.string.status_stopping)
            notification.close()
            service.stopSelf()
            // Returns START_NOT_STICKY when the user's intent is off.
            return Service.START_NOT_STICKY
        }
        // Example: a start arrives while Stopping. The loop polls every 100 ms, about 50 checks in
        // 5s, then either restarts or gives up.
        if (currentStatus == Status.Stopping) {
            SentryLogcatAdapter.w(TAG, "onStartCommand() during Stopping -- waiting for stop, then restarting")
            // Set before the launch, so another command arriving in the meantime is ignored by the
            // check above.
            engineStartInFlight = true
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    // Wait up to 5s for the previous stop to finish.
                    val deadline = System.currentTimeMillis() + 5000L
                    while (true) {
                        if (status.value == Status.Stopped) break
                        if (System.currentTimeMillis() >= deadline) break
                        delay(100)
                    }
                    if (status.value != Status.Stopped) {
                        SentryLogcatAdapter.e(TAG, "Timed out waiting for Stopping->Stopped, cannot start!")
                        // On timeout, the engine still held, if any, is closed and released
                        // directly and the service stops.
                        boxService?.apply {
                            runCatching { close() }
                            Seq.destroyRef(refnum)
                        }
                        boxService = null
                        closeTunSafe("onStartCommand timeout cleanup")
                        stopRequested = false
                        Settings.startedByUser = false
                        withContext(Dispatchers.Main) {
                            status.value = Status.Stopped
                            service.stopSelf()
                        }
                        return@launch
                    }
                    // The user turned the VPN off meanwhile; do not restart.
                    if (!Settings.vpnIntendedOn) {
                        SentryLogcatAdapter.w(
                            TAG,
                            "Stopping->Stopped but vpnIntendedOn=false — not restarting",
                        )
                        withContext(Dispatchers.Main) {
                            notification.close()
                            service.stopSelf()
                        }
                        return@launch
                    }
                    Log.i(TAG, "Previous stop completed -- restarting service")
                    // Clears any stopRequested left by the stop just completed, so startService
                    // does not abort at once.
                    clearStaleStopRequestBeforeStart("stopping-restart")
                    withContext(Dispatchers.Main) {
                        status.value = Status.Starting
                        notification.show(lastProfileName.ifBlank { "VPN Mesh" }, R.string.status_starting)
                    }
                    Settings.startedByUser = true
                    try {
                        // Runs on the IO dispatcher, not on serviceScope's single thread, and
                        // still waits for any engine-only drain.
                        startCommandServer()
                    } catch (e: Exception) {
                        stopAndAlert(Alert.StartCommandServer, e.message)
                        return@launch
                    }
                    startService()
                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "Restart-path failed", e)
                    SentryReporter.captureException(e, "BoxService")
                }
            }.invokeOnCompletion { engineStartInFlight = false }
            return Service.START_STICKY
        }
        // The normal start path: status becomes Starting synchronously, before the launched work
        // begins.
        clearStaleStopRequestBeforeStart("onStartCommand")
        status.value = Status.Starting
        publishCurrentInstance("onStartCommand/Starting")
        notification.show(lastProfileName.ifBlank { "VPN Mesh" }, R.string.status_starting)
        // Registered once per instance and kept for restarts. The stop paths unregister it.
        if (!receiverRegistered) {
            ContextCompat.registerReceiver(
                service,
                receiver,
                IntentFilter().apply {
                    addAction("io.nekohasekai.sfa.SERVICE_CLOSE")
                    addAction("io.nekohasekai.sfa.SERVICE_RESET")
                    // Idle-mode changes are listened for only on Android M and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
                    }
                },
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            receiverRegistered = true
        }
        // Set before the coroutine is queued, so a second start command received before it runs is
        // ignored.
        engineStartInFlight = true
        serviceScope.launch {
            Settings.startedByUser = true
            try {
                // A failure to start the command server becomes a StartCommandServer alert, and
                // startService is skipped.
                startCommandServer()
            } catch (e: Exception) {
                stopAndAlert(Alert.StartCommandServer, e.message)
                return@launch
            }
            startService()
        }.invokeOnCompletion { engineStartInFlight = false }
        return Service.START_STICKY
    }

    internal fun onBind(): IBinder = binder

    /**
     * The receiver is unregistered and serviceScope cancelled. A startService in progress stops at
     * its next suspension point, while GlobalScope cleanups keep running.
     */
    internal fun onDestroy() {
        if (receiverRegistered) {
            try {
                service.unregisterReceiver(receiver)
            } catch (e: Exception) {
                SentryLogcatAdapter.w(TAG, "unregisterReceiver in onDestroy failed: ${e.message}")
            }
            receiverRegistered = false
        }
        // After this, serviceScope.launch calls, such as those in sendNotification and
        // serviceReload, no longer run.
        serviceScope.cancel()
        binder.close()
    }

    /**
     * The revoke is reported to the connection manager before the stop, and a failure there does
     * not prevent the stop.
     */
    internal fun onRevoke() {
        SentryLogcatAdapter.w(TAG, "onRevoke() called — another VPN started or permission revoked")
        try {
            val appCtx = service.applicationContext
            val entryPoint = dagger.hilt.android.EntryPointAccessors.fromApplication(
                appCtx,
                pro.dradedex.app.di.ServiceEntryPoint::class.java,
            )
            val connectionManager = entryPoint.vpnConnectionManager()
            connectionManager.onExternalRevokeObserved()
            connectionManager.logExternalTermination("VPN permission revoked (another VPN started or user revoked permission)")
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Failed to log onRevoke to ConnectionLogger: ${e.message}")
            SentryReporter.captureException(e, "BoxService")
        }
        // If the service is already Stopped or Stopping, this call returns without doing anything.
        stopService()
    }

    /**
     * Does nothing when no CommandServer is set, for example after a stop path has detached it.
     */
    internal fun writeLog(message: String) {
        commandServer?.writeMessage(message)
    }

    internal fun sendNotification(notification: Notification) {
        // Posts on the channel named by the notification's identifier. It is high priority, alerts
        // only once and clears itself when tapped.
        val builder = NotificationCompat.Builder(service, notification.identifier)
            .setShowWhen(false)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setOnlyAlertOnce(true)
            .setSmallIcon(R.drawable.ic_dradedex_notification)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
        // The subtitle is set only when it is not blank.
        if (!notification.subtitle.isNullOrBlank()) {
            builder.setContentInfo(notification.subtitle)
        }
        // A tap opens MainActivity with the URL as intent data. PendingIntent matching compares
        // data, so different URLs give different PendingIntents even though all use request code
        // 0.
        if (!notification.openURL.isNullOrBlank()) {
            builder.setContentIntent(
                android.app.PendingIntent.getActivity(
                    service,
                    0,
                    Intent(service, MainActivity::class.java).apply {
                        action = "io.nekohasekai.sfa.SERVICE_OPEN_URL"
                        data = Uri.parse(notification.openURL)
                        flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    },
                    ServiceNotification.flags,
                ),
            )
        }
        // Posted on the main thread through serviceScope. typeID is the notification id, so a new
        // notification of the same type replaces the previous one.
        serviceScope.launch(Dispatchers.Main) {
            service.getSystemService(NotificationManager::class.java)
                ?.notify(notification.typeID, builder.build())
        }
    }
}
