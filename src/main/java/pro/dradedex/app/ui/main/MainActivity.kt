/*
 * Runs the main screen for a logged-in user: it checks the session, hosts the Compose UI, runs the
 * VPN consent flow and handles deep links and debug-only test intents. onCreate has a fixed order:
 * E2E extras are consumed first, then the login gate, then the billing probe, support-chat warmup,
 * event observers, setContent, and finally deep-link handling. onNewIntent repeats the E2E and
 * deep-link steps for each new intent but has no login gate. requestVpnPermissionAndRun, the
 * vpnPermissionLauncher callback and the manual dialog share three pieces of state:
 * pendingVpnAction, vpnPermissionLaunchTimeMs and vpnPermissionAutoRetryCount. Together they
 * decide whether a denial gets an automatic retry, a manual dialog or a toast.
 */
package pro.dradedex.app.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import io.nekohasekai.sfa.database.Settings
import io.sentry.android.core.SentryLogcatAdapter
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import io.nekohasekai.sfa.BuildConfig
import pro.dradedex.app.auth.SessionManager
import pro.dradedex.app.billing.BillingAvailabilityChecker
import pro.dradedex.app.domain.repository.SubscriptionRepository
import pro.dradedex.app.e2e.E2eMode
import pro.dradedex.app.service.VpnConnectionManager
import pro.dradedex.app.service.statemachine.SmClusterCutover
import pro.dradedex.app.ui.components.AlwaysOnEducationDialog
import pro.dradedex.app.ui.login.LoginActivity
import pro.dradedex.app.ui.support.SupportChatWarmup
import pro.dradedex.app.ui.theme.DradeDexTheme

/**
 * Hilt generates Hilt_MainActivity as the superclass, and that class performs the field injection
 * declared below. This is why the activity extends the generated class directly.
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    /**
     * Hilt fills these lateinit fields during super.onCreate(). Reading any of them before that
     * call throws UninitializedPropertyAccessException.
     */
    @Inject lateinit var sessionManager: SessionManager
    @Inject lateinit var billingChecker: BillingAvailabilityChecker
    /**
     * Every E2E handler calls into this object, and the three first-connection observers collect
     * its connectionEvents.
     */
    @Inject lateinit var vpnConnectionManager: VpnConnectionManager
    /**
     * Only handleLinkDeepLink uses this, to raise the awaiting-update flag for the refresh and
     * payment hosts.
     */
    @Inject lateinit var subscriptionRepository: SubscriptionRepository

    // Whether the Always-on VPN education dialog is shown.
    internal val showAlwaysOnEducationDialog =
        MutableStateFlow(false)

    /**
     * A single slot holding the wrapped action between launching the consent dialog and getting
     * its result. A second requestVpnPermissionAndRun call before the result replaces the earlier
     * action. Every branch of the result callback and every manual-dialog button ends with this
     * slot set to null.
     */
    private var pendingVpnAction: (() -> Unit)? = null
    /**
     * Wall-clock time set just before each launch. The result callback subtracts it to measure how
     * long the consent dialog stayed up.
     */
    private var vpnPermissionLaunchTimeMs: Long = 0L
    // A denial faster than this is treated as an OEM auto-dismissal of the system dialog.
    private val VPN_PERMISSION_INSTANT_DENY_THRESHOLD_MS = 800L
    /**
     * Counts consecutive fast denials. Trace: a fast deny moves it 0→1 and retries, a second fast
     * deny moves it 1→2 and retries, and a third fast deny finds 2 not below 2, resets it to 0 and
     * shows the manual dialog. That makes three launches in total. A grant or a slow deny also
     * resets it to 0.
     */
    private var vpnPermissionAutoRetryCount = 0
    private val VPN_PERMISSION_MAX_AUTO_RETRIES = 2

    /**
     * Registered in a property initializer so registration happens during construction, before the
     * activity reaches STARTED, as the result API requires. The callback receives the Boolean from
     * VpnPermissionContract.parseResult.
     */
    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(VpnPermissionContract()) { granted ->
            val elapsed = System.currentTimeMillis() - vpnPermissionLaunchTimeMs
            android.util.Log.d("DradeDex.MainActivity", "VPN permission result: granted=$granted, elapsed=${elapsed}ms, autoRetry=$vpnPermissionAutoRetryCount/$VPN_PERMISSION_MAX_AUTO_RETRIES")
            if (granted) {
                vpnPermissionAutoRetryCount = 0
                // The pending action is the wrapper built in requestVpnPermissionAndRun. It stores
                // the granted flag in preferences and then runs the caller's action.
                pendingVpnAction?.invoke()
                pendingVpnAction = null
            } else if (elapsed < VPN_PERMISSION_INSTANT_DENY_THRESHOLD_MS) {
                io.sentry.android.core.SentryLogcatAdapter.w("DradeDex.MainActivity",
                    "[OEM-QUIRK] VPN permission denied in ${elapsed}ms \u2014 dialog was likely auto-dismissed by OEM ROM.")
                // The check happens before the increment, so the counter ranges from 0 to
                // VPN_PERMISSION_MAX_AUTO_RETRIES and the number of automatic retries equals that
                // constant.
                if (vpnPermissionAutoRetryCount < VPN_PERMISSION_MAX_AUTO_RETRIES) {
                    vpnPermissionAutoRetryCount++
                    android.util.Log.i("DradeDex.MainActivity",
                        "[OEM-QUIRK] Auto-retrying VPN permission (attempt $vpnPermissionAutoRetryCount/$VPN_PERMISSION_MAX_AUTO_RETRIES)...")
                    // The action is moved out of the slot before the delayed call. The retry then
                    // goes through requestVpnPermissionAndRun with this already-wrapped lambda as
                    // its action, and that call puts a fresh wrapper around it in the slot.
                    val action = pendingVpnAction
                    pendingVpnAction = null
                    // postDelayed on the decor view runs the retry on the main thread 350 ms
                    // later, after the denied dialog has been torn down.
                    window.decorView.postDelayed({
                        if (action != null) requestVpnPermissionAndRun(action)
                    }, 350)
                } else {
                    io.sentry.android.core.SentryLogcatAdapter.w("DradeDex.MainActivity",
                        "[OEM-QUIRK] Auto-retries exhausted, showing manual dialog.")
                    // The counter is reset, but pendingVpnAction is left in place on purpose. The
                    // manual dialog's Try Again button reads it.
                    vpnPermissionAutoRetryCount = 0
                    showVpnPermissionManualDialog()
                }
            } else {
                // A denial slower than the threshold counts as the user's own choice. Nothing is
                // retried, the counter resets and the action is dropped after the toast.
                vpnPermissionAutoRetryCount = 0
                io.sentry.android.core.SentryLogcatAdapter.w("DradeDex.MainActivity", "[DENIED] VPN permission denied by user (after ${elapsed}ms)")
                android.widget.Toast.makeText(
                    this, "VPN permission is required to connect",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
                pendingVpnAction = null
            }
        }

    /**
     * Shown only after the automatic retries run out. It offers a manual retry, a full process
     * restart, or giving up.
     */
    private fun showVpnPermissionManualDialog() {
        // Build.MANUFACTURER is used only inside the log line and the dialog message. The elvis
        // fallback keeps the text well formed.
        val manufacturer = android.os.Build.MANUFACTURER ?: "Unknown"
        android.util.Log.i("DradeDex.MainActivity",
            "Showing manual VPN permission dialog (manufacturer=$manufacturer)")

        // setCancelable(false) removes back-press and outside-tap dismissal, so the dialog always
        // ends through one of its three buttons. Each button clears pendingVpnAction.
        android.app.AlertDialog.Builder(this)
            .setTitle("VPN Permission Required")
            .setMessage(
                "Your device ($manufacturer) blocked the VPN permission dialog.\n\n" +
                "This is a known issue on some devices. Try one of these options:"
            )
            .setPositiveButton("Try Again") { _, _ ->
                val action = pendingVpnAction
                // Pressing Try Again starts a new cycle. The retry counter was already reset to 0,
                // so up to two more automatic retries are available.
                pendingVpnAction = null
                // If the slot was empty, for example because it was replaced or cleared earlier,
                // the button just closes the dialog and launches nothing.
                if (action != null) {
                    window.decorView.postDelayed({
                        requestVpnPermissionAndRun(action)
                    }, 500)
                }
            }
            .setNeutralButton("Restart App") { _, _ ->
                pendingVpnAction = null
                // Restart drops the pending action first, because the process is about to end and
                // nothing can run it.
                restartApp()
            }
            .setNegativeButton("Cancel") { _, _ ->
                pendingVpnAction = null
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Relaunches the app's launcher activity in a fresh task and then ends the current process. If
     * the package has no launch intent, nothing happens at all: no flag is written and the process
     * stays alive.
     */
    private fun restartApp() {
        // FLAG_ACTIVITY_CLEAR_TASK together with FLAG_ACTIVITY_NEW_TASK makes the relaunched
        // activity the only one in its task.
        val launchIntent = packageManager
            .getLaunchIntentForPackage(packageName)
            ?.apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK) }
        if (launchIntent != null) {
            // The start request goes out before the flag write and the process exit. Everything
            // after this line assumes the relaunch has already been requested.
            startActivity(launchIntent)
            // Mark the coming process exit as an intentional restart, and confirm
            // the write by reading it back.
            try {
                Settings.vpnExpectedAppRestartExit = true
                // Reading the value back only adds a warning log line. Whatever the result,
                // execution continues to the exit.
                if (!Settings.vpnExpectedAppRestartExit) {
                    io.sentry.android.core.SentryLogcatAdapter.w("DradeDex.MainActivity",
                        "vpnExpectedAppRestartExit read-back false after set")
                }
            } catch (t: Throwable) {
                // Non-fatal: only the intentional-restart signal is lost; the
                // relaunch continues.
                io.sentry.android.core.SentryLogcatAdapter.w(
                    "DradeDex.MainActivity",
                    "vpnExpectedAppRestartExit set failed: ${t.message}"
                )
            }
            // There is a 50 ms pause between the flag write and the exit. If the thread is
            // interrupted during the pause, the interrupt status is restored and the code still
            // proceeds to exit.
            try {
                Thread.sleep(50L)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            // Runtime.exit(0) ends the whole process. No further lifecycle callbacks of this
            // activity run, and neither does any pending coroutine.
            Runtime.getRuntime().exit(0)
        }
    }

    // Runs [action] once VPN permission is granted, launching the system consent
    // dialog first when the OS does not hold the permission yet.
    fun requestVpnPermissionAndRun(action: () -> Unit) {
        // A private preferences file remembers whether this code path has ever seen a grant. It is
        // written on every grant and on the first call where the OS already holds the permission.
        val prefs = getSharedPreferences("vpn_permission", MODE_PRIVATE)
        // everGranted only affects logging and the one-time write in the already-granted branch.
        // It never decides whether the consent dialog is launched.
        val everGranted = prefs.getBoolean("vpn_permission_granted", false)
        android.util.Log.d("DradeDex.MainActivity", "requestVpnPermissionAndRun called (everGranted=$everGranted)")
        try {
            // VpnService.prepare returns null when this package already holds VPN consent.
            // Otherwise it returns the system consent intent, which must be launched for a result.
            val intent = VpnService.prepare(this)
            if (intent != null) {
                android.util.Log.i("DradeDex.MainActivity", "[AUTH] VPN permission required -- launching system dialog...")
                // The wrapper records the grant before running the caller's action, so the
                // preference is set even if the action throws.
                pendingVpnAction = {
                    prefs.edit().putBoolean("vpn_permission_granted", true).apply()
                    android.util.Log.i("DradeDex.MainActivity", "[OK] VPN permission granted by user, executing action")
                    action()
                }
                // The timestamp is taken immediately before launch, so elapsed in the result
                // callback covers only the time the dialog was up.
                vpnPermissionLaunchTimeMs = System.currentTimeMillis()
                vpnPermissionLauncher.launch(intent)
            } else {
                // This branch is reached when consent already exists, for example from an earlier
                // install. The first such call records the flag so later calls skip this warning.
                if (!everGranted) {
                    io.sentry.android.core.SentryLogcatAdapter.w("DradeDex.MainActivity", "[WARN] VpnService.prepare() returned null on first connect -- OS already has VPN permission for this package (likely retained from a previous install or granted automatically by the ROM).")
                    prefs.edit().putBoolean("vpn_permission_granted", true).apply()
                }
                android.util.Log.d("DradeDex.MainActivity", "VPN permission already granted, executing action")
                // action() runs inside the try block. An exception it throws is therefore caught
                // below and reported with the same permission toast as a failure in prepare().
                action()
            }
        } catch (e: Exception) {
            // Catches failures from prepare(), from launch() and from the already-granted action.
            // The user sees a long toast with the exception text, and pendingVpnAction is not
            // reset here.
            io.sentry.android.core.SentryLogcatAdapter.e("DradeDex.MainActivity", "[FAIL] VpnService.prepare() threw an exception!", e)
            android.widget.Toast.makeText(
                this, "Cannot check VPN permission: ${e.localizedMessage}",
                android.widget.Toast.LENGTH_LONG
            ).show()
        }
    }

    // E2E handler ordering stays aligned with onNewIntent().
    @OptIn(ExperimentalComposeUiApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate must come first. Hilt injects the lateinit fields inside it, and nothing
        // below may read them earlier.
        super.onCreate(savedInstanceState)

        // Captures E2E mode from the launch intent before any of the injection handlers read their
        // extras.
        E2eMode.captureFromIntent(intent)
        // The E2E handlers run before the login gate, so their extras are consumed and acted on
        // even when the user is then redirected to login.
        handleE2eConnectingOrphanInject(intent)
        handleE2eConnectSessionCeilingInject(intent)
        handleE2eDataPlaneLostInject(intent)
        handleE2eForceDisconnectInject(intent)
        handleE2eTransitionWatchdogInject(intent)
        handleE2eResidualPurgeInject(intent)
        handleE2eNoNetworkPauseInject(intent)
        handleE2eFastReconnectInject(intent)
        handleE2eRuntimeDataPlaneHealInject(intent)
        handleE2eRuntimeDataPlaneStormInject(intent)
        handleE2eScheduleTunnelRestartInject(intent)
        handleE2eLibboxStuckMidRestartInject(intent)
        handleE2eActiveRecoveryUnpauseInject(intent)
        handleE2eRuntimeReconnectRestartInject(intent)
        handleE2eFailoverStartedInject(intent)
        handleE2eHandoverDegradeInject(intent)
        handleE2eDiscoveryFailedErrorPathInject(intent)
        handleE2eSingBoxFatalDiscoveryLineInject(intent)
        handleE2eSingBoxH1r2bAggregateFatalDiscoveryLineInject(intent)
        handleE2eTokenKeepAliveRefreshInject(intent)
        handleE2eAuthFailedRecoveryInject(intent)
        handleE2eLaw4PausedHoldInject(intent)
        handleE2eDnsPathDegradedInject(intent)
        handleE2eMagAPrimeServiceStoppedInject(intent)
        handleE2eMagAPrimeRevokeInject(intent)
        handleE2eFcBg06NetBlockedInject(intent)
        handleE2eFcBg05ProtocolGraceInject(intent)
        handleE2eForceDisconnectPreserveInject(intent)
        // Kills the process outright when its extra is present.
        handleE2eRawProcessDeathInject(intent)
        // Because handleE2eRawProcessDeathInject kills the process when its extra is set, the
        // handlers from here down only run when that extra is absent.
        handleE2eSyntheticColdBootResidualInject(intent)
        handleE2eLiveRuntimeUnownedInject(intent)
        handleE2eFootprintWithoutOwnerInject(intent)
        handleE2eEarlyGreenToggle(intent)
        handleE2eFastWarmToggle(intent)
        handleE2eEngineKeepProtectionToggle(intent)
        handleE2eReplacementFailToggle(intent)

        // The session gate. When the user is not logged in, onCreate stops here: no billing check,
        // no observers, no UI and no deep-link handling.
        if (!sessionManager.isLoggedIn()) {
            io.sentry.android.core.SentryLogcatAdapter.w("DradeDex.MainActivity",
                "[GUARD] MainActivity.onCreate \u2014 user NOT logged in! Redirecting to login.")
            // navigateToLogin finishes this activity. The return stops setContent from running on
            // an activity that is already finishing.
            navigateToLogin()
            return
        }

        // Probe billing availability once the user is known to be logged in.
        billingChecker.check()

        // Warm up the support chat in the background.
        SupportChatWarmup.prefetchAsync()

        // Starts collecting session events. An expiry routes back through navigateToLogin.
        observeSessionEvents()

        // The three first-connection observers each start a separate collection of
        // connectionEvents in lifecycleScope. All of them are cancelled when the activity is
        // destroyed.
        observeFirstConnectionForTilePrompt()
        observeFirstConnectionForBatteryPrompt()
        observeFirstConnectionForAlwaysOnEducation()

        // The content is set only for a logged-in user. Recreating the activity rebuilds it from
        // scratch, with the dialog flag at whatever value the StateFlow currently holds.
        setContent {
            DradeDexTheme {
                // collectAsState recomposes this block whenever showAlwaysOnEducationDialog
                // changes. The dialog below appears only while the value is true.
                val alwaysOnEducationVisible by showAlwaysOnEducationDialog.collectAsState()

                // testTagsAsResourceId exposes the nested Compose test tags as
                // resource ids for UiAutomator.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .semantics { testTagsAsResourceId = true }
                ) {
                    // MainScreen gets requestVpnPermissionAndRun as its permission gate, so every
                    // VPN action from the UI runs only after consent is confirmed.
                    MainScreen(withPermission = { action -> requestVpnPermissionAndRun(action) })

                    if (alwaysOnEducationVisible) {
                        AlwaysOnEducationDialog(
                            onOpenSettings = {
                                showAlwaysOnEducationDialog.value = false
                                try {
                                    // Both dialog buttons clear the flag first. The settings
                                    // screen is opened afterwards, so the dialog does not reappear
                                    // when the user returns.
                                    startActivity(Intent(android.provider.Settings.ACTION_VPN_SETTINGS))
                                } catch (e: Exception) {
                                    io.sentry.android.core.SentryLogcatAdapter.e(
                                        "DradeDex.MainActivity",
                                        "Failed to open VPN settings for Always-on edu", e,
                                    )
                                    // Fallback: tell the user where to find the setting.
                                    android.widget.Toast.makeText(
                                        this@MainActivity,
                                        "Settings \u2192 Network \u2192 VPN \u2192 Always-on for VpnMesh",
                                        android.widget.Toast.LENGTH_LONG,
                                    ).show()
                                }
                            },
                            onDismiss = { showAlwaysOnEducationDialog.value = false },
                        )
                    }
                }
            }
        }

        // Deep links are handled last in onCreate and only for a logged-in user. A link arriving
        // on a cold start while logged out is dropped, because onCreate returned earlier.
        handleLinkDeepLink(intent)
    }

    /**
     * Receives new intents while this activity is already running. It repeats the E2E handler
     * sequence in the same order as onCreate, then handles deep links, and it has no login check.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The log line shows only scheme, host and path, never the query string.
        android.util.Log.d("DradeDex.MainActivity", "onNewIntent: ${intent.data?.let { "${it.scheme}://${it.host}${it.path}" }}")
        // setIntent comes before the handlers, so the extras they remove are removed from the
        // activity's stored intent. A later getIntent() then sees the consumed version.
        setIntent(intent)
        E2eMode.captureFromIntent(intent)
        handleE2eConnectingOrphanInject(intent)
        handleE2eConnectSessionCeilingInject(intent)
        handleE2eDataPlaneLostInject(intent)
        handleE2eForceDisconnectInject(intent)
        handleE2eTransitionWatchdogInject(intent)
        handleE2eResidualPurgeInject(intent)
        handleE2eNoNetworkPauseInject(intent)
        handleE2eFastReconnectInject(intent)
        handleE2eRuntimeDataPlaneHealInject(intent)
        handleE2eRuntimeDataPlaneStormInject(intent)
        handleE2eScheduleTunnelRestartInject(intent)
        handleE2eLibboxStuckMidRestartInject(intent)
        handleE2eActiveRecoveryUnpauseInject(intent)
        handleE2eRuntimeReconnectRestartInject(intent)
        handleE2eFailoverStartedInject(intent)
        handleE2eHandoverDegradeInject(intent)
        handleE2eDiscoveryFailedErrorPathInject(intent)
        handleE2eSingBoxFatalDiscoveryLineInject(intent)
        handleE2eSingBoxH1r2bAggregateFatalDiscoveryLineInject(intent)
        handleE2eTokenKeepAliveRefreshInject(intent)
        handleE2eAuthFailedRecoveryInject(intent)
        handleE2eLaw4PausedHoldInject(intent)
        handleE2eDnsPathDegradedInject(intent)
        handleE2eMagAPrimeServiceStoppedInject(intent)
        handleE2eMagAPrimeRevokeInject(intent)
        handleE2eFcBg06NetBlockedInject(intent)
        handleE2eFcBg05ProtocolGraceInject(intent)
        handleE2eForceDisconnectPreserveInject(intent)
        // In this position the raw process-death handler again blocks every handler after it, just
        // as it does in onCreate.
        handleE2eRawProcessDeathInject(intent)
        handleE2eSyntheticColdBootResidualInject(intent)
        handleE2eLiveRuntimeUnownedInject(intent)
        handleE2eFootprintWithoutOwnerInject(intent)
        handleE2eEarlyGreenToggle(intent)
        handleE2eFastWarmToggle(intent)
        handleE2eEngineKeepProtectionToggle(intent)
        handleE2eReplacementFailToggle(intent)
        // Unlike in onCreate, deep links here are processed whether or not the session is still
        // logged in.
        handleLinkDeepLink(intent)
    }

    // DEBUG-only E2E seams. Each handler reads one intent extra, removes it so a
    // recreate does not fire it again, logs a marker line and forwards the value
    // to VpnConnectionManager on Dispatchers.IO. Failures are logged and swallowed.

    // DRADEDEX_E2E_INJECT_ORPHAN=<reason> reports a connecting-orphan TUN stall.
    private fun handleE2eConnectingOrphanInject(intent: Intent?) {
        // Both the debug build check and the null-intent check come first, so release builds never
        // read or strip these extras.
        if (!BuildConfig.DEBUG || intent == null) return
        // A missing extra returns here before anything else. Launching without the extra has no
        // effect and no log line.
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_ORPHAN") ?: return
        // Removing the extra means a recreated activity reading the same intent does not report
        // the orphan a second time.
        intent.removeExtra("DRADEDEX_E2E_INJECT_ORPHAN")
        SentryLogcatAdapter.e(TAG,
            "[E2E_INJECT_CONNECTING_ORPHAN] reason=$reason")
        // The manager call runs on Dispatchers.IO inside lifecycleScope. If the activity is
        // destroyed first, the coroutine is cancelled.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.reportConnectingOrphanTunStuck(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E orphan inject failed: ${e.message}", e)
            }
        }
    }

    /**
     * DRADEDEX_E2E_INJECT_CEILING=<reason> reports an expired connect-session
     * ceiling via [VpnConnectionManager.reportConnectSessionCeilingExpired].
     */
    private fun handleE2eConnectSessionCeilingInject(intent: Intent?) {
        // Follows the same gate, consume, log and IO-dispatch steps as the orphan handler, with a
        // different extra key and manager method.
        if (!BuildConfig.DEBUG || intent == null) return
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_CEILING") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_CEILING")
        SentryLogcatAdapter.e(TAG,
            "[E2E_INJECT_CONNECT_CEILING] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager
                    .reportConnectSessionCeilingExpired(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E ceiling inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_DP_LOST=<token> reports a lost data plane. Known tokens
    // (and their aliases) map to a fixed reason and user message; any other
    // token is passed through as the reason with an empty message.
    private fun handleE2eDataPlaneLostInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        val token = intent.getStringExtra("DRADEDEX_E2E_INJECT_DP_LOST") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_DP_LOST")
        // Known tokens and their aliases map to one canonical reason. For example, "dp_dead" and
        // "connected_data_plane_dead" both give reason "connected data-plane dead" plus the
        // no-traffic message, while "in_flight" gives reason "in_flight_failopen" with an empty
        // message. An unknown token such as "custom_x" passes through unchanged as the reason,
        // also with an empty message.
        val (reason, userMsg) = when (token) {
            "dp_dead", "connected_data_plane_dead" ->
                "connected data-plane dead" to
                    "VPN tunnel is up but no traffic is flowing. Tap connect to retry."
            "in_flight", "in_flight_failopen" ->
                "in_flight_failopen" to ""
            "log_silence", "connected_log_silence" ->
                "connected log silence" to
                    "VPN stopped responding. Tap connect to retry."
            "ade_budget", "ade_dataplane_budget" ->
                "ade_dataplane_budget" to
                    "VPN tunnel is up but no traffic is flowing. Tap connect to retry."
            else -> token to ""
        }
        // Both the raw token and the resolved reason are logged, so an alias can be matched to the
        // reason it produced.
        SentryLogcatAdapter.e(TAG,
            "[E2E_INJECT_DATA_PLANE_LOST] token=$token reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Named arguments make sure the mapped pair reaches the correct parameters, since
                // both are Strings.
                vpnConnectionManager.reportDataPlaneLost(
                    reason = reason,
                    userMessage = userMsg,
                )
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E DataPlaneLost inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_FORCE_DISCONNECT=<reason> drives a force-disconnect from ingress.
    private fun handleE2eForceDisconnectInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        // The reason string goes to the manager exactly as received. No mapping or validation
        // happens here.
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_FORCE_DISCONNECT") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_FORCE_DISCONNECT")
        SentryLogcatAdapter.e(TAG,
            "[E2E_INJECT_FORCE_DISCONNECT] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.reportForceDisconnectFromIngress(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E ForceDisconnect inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_TRANSITION_WD=<reason> reports an expired transition watchdog.
    private fun handleE2eTransitionWatchdogInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        // The reason is forwarded verbatim to reportTransitionWatchdogExpired.
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_TRANSITION_WD") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_TRANSITION_WD")
        SentryLogcatAdapter.e(TAG,
            "[E2E_INJECT_TRANSITION_WATCHDOG] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.reportTransitionWatchdogExpired(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E TransitionWatchdog inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_RESIDUAL_PURGE=<reason> reports a kernel residual.
    private fun handleE2eResidualPurgeInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        // The reason is forwarded verbatim to reportKernelResidual.
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_RESIDUAL_PURGE") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_RESIDUAL_PURGE")
        SentryLogcatAdapter.e(TAG,
            "[E2E_INJECT_RESIDUAL_PURGE] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.reportKernelResidual(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E ResidualPurge inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_NO_NETWORK_PAUSE=<reason> triggers the no-network auto-reconnect path.
    private fun handleE2eNoNetworkPauseInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        // This and the following handlers call manager methods named e2eInject…, while the
        // handlers above call the report… methods.
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_NO_NETWORK_PAUSE") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_NO_NETWORK_PAUSE")
        SentryLogcatAdapter.e(TAG,
            "[E2E_INJECT_NO_NETWORK_PAUSE] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.e2eInjectNoNetworkAutoReconnect(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E NoNetworkPause inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_FAST_RECONNECT=<reason> triggers a fast reconnect.
    private fun handleE2eFastReconnectInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_FAST_RECONNECT") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_FAST_RECONNECT")
        SentryLogcatAdapter.e(TAG,
            "[E2E_INJECT_FAST_RECONNECT] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.e2eInjectFastReconnect(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E FastReconnect inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_RESTART=<reason> triggers a runtime reconnect restart.
    private fun handleE2eRuntimeReconnectRestartInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        // In the handler sequence this one runs after the unpause handler, not next to the
        // fast-reconnect handler declared above it.
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_RESTART") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_RESTART")
        SentryLogcatAdapter.e(TAG,
            "[E2E_INJECT_RESTART] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.e2eInjectRuntimeReconnectRestart(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E RuntimeReconnectRestart inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_DP_HEAL=<reason> triggers a runtime data-plane heal.
    private fun handleE2eRuntimeDataPlaneHealInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_DP_HEAL") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_DP_HEAL")
        SentryLogcatAdapter.e(TAG, "[E2E_INJECT_DP_HEAL] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.e2eInjectRuntimeDataPlaneHeal(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E DataPlaneHeal inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_DP_STORM=<reason> triggers a runtime data-plane timeout storm.
    private fun handleE2eRuntimeDataPlaneStormInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_DP_STORM") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_DP_STORM")
        SentryLogcatAdapter.e(TAG, "[E2E_INJECT_DP_STORM] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.e2eInjectRuntimeDataPlaneTimeoutStorm(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E DataPlaneStorm inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_SCHED_RESTART=<reason> schedules a tunnel restart that
    // preserves the connect intent.
    private fun handleE2eScheduleTunnelRestartInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        // Forwards to the schedule-restart method that keeps the connect intent in place.
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_SCHED_RESTART") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_SCHED_RESTART")
        SentryLogcatAdapter.e(TAG, "[E2E_INJECT_SCHED_RESTART] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager
                    .e2eInjectScheduleTunnelRestartPreservingIntent(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E SchedRestart inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_LIBBOX_STUCK=<reason> simulates libbox getting stuck mid-restart.
    private fun handleE2eLibboxStuckMidRestartInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_LIBBOX_STUCK") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_LIBBOX_STUCK")
        SentryLogcatAdapter.e(TAG, "[E2E_INJECT_LIBBOX_STUCK] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.e2eInjectLibboxStuckMidRestart(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E LibboxStuck mid-restart inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_UNPAUSE=<reason> triggers an active-recovery unpause.
    private fun handleE2eActiveRecoveryUnpauseInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_UNPAUSE") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_UNPAUSE")
        SentryLogcatAdapter.e(TAG,
            "[E2E_INJECT_UNPAUSE] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.e2eInjectActiveRecoveryUnpause(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E ActiveRecoveryUnpause inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_FAILOVER=<reason> reports a started failover.
    private fun handleE2eFailoverStartedInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_FAILOVER") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_FAILOVER")
        SentryLogcatAdapter.e(TAG, "[E2E_INJECT_FAILOVER] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.e2eInjectFailoverStarted(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E FailoverStarted inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_HANDOVER=<reason> simulates a Wi-Fi handover after cellular degrade.
    private fun handleE2eHandoverDegradeInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_HANDOVER") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_HANDOVER")
        SentryLogcatAdapter.e(TAG, "[E2E_INJECT_HANDOVER] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.e2eInjectHandoverWifiAfterCellularDegrade(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E Handover degrade inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_ERRORPATH_DISC=<reason> drives the discovery-failed error path.
    private fun handleE2eDiscoveryFailedErrorPathInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_ERRORPATH_DISC") ?: return
        // Forwards the reason to the discovery-failed error-path hook.
        intent.removeExtra("DRADEDEX_E2E_INJECT_ERRORPATH_DISC")
        SentryLogcatAdapter.e(TAG,
            "[E2E_INJECT_ERRORPATH_DISC] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.e2eInjectDiscoveryFailedErrorPath(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E ErrorPath DiscoveryFailed inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_SINGBOX_FATAL_DISC=<reason> injects a sing-box fatal discovery log line.
    private fun handleE2eSingBoxFatalDiscoveryLineInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_SINGBOX_FATAL_DISC") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_SINGBOX_FATAL_DISC")
        SentryLogcatAdapter.e(TAG,
            "[E2E_INJECT_SINGBOX_FATAL_DISC] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.e2eInjectSingBoxFatalDiscoveryLine(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E SingBox fatal-discovery inject failed: ${e.message}", e)
            }
        }
    }

    // VPNMESH_E2E_INJECT_SINGBOX_H1R2B_AGGREGATE=<reason> injects the aggregate
    // fatal discovery log line.
    private fun handleE2eSingBoxH1r2bAggregateFatalDiscoveryLineInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        // This extra key uses a different prefix from every other handler, so a sender must use
        // this exact name.
        val reason = intent.getStringExtra("VPNMESH_E2E_INJECT_SINGBOX_H1R2B_AGGREGATE") ?: return
        intent.removeExtra("VPNMESH_E2E_INJECT_SINGBOX_H1R2B_AGGREGATE")
        SentryLogcatAdapter.e(TAG,
            "[E2E_INJECT_SINGBOX_H1R2B_AGGREGATE] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.e2eInjectSingBoxH1r2bAggregateFatalDiscoveryLine(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E H1-R2b aggregate fatal inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_TOKEN_KEEPALIVE=<reason> triggers a token keep-alive refresh.
    private fun handleE2eTokenKeepAliveRefreshInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        // Forwards the reason to the token keep-alive refresh hook.
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_TOKEN_KEEPALIVE") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_TOKEN_KEEPALIVE")
        SentryLogcatAdapter.e(TAG,
            "[E2E_INJECT_TOKEN_KEEPALIVE] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.e2eInjectTokenKeepAliveRefresh(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E TokenKeepAlive refresh inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_AUTH_FAIL_RECOVERY=<reason> triggers the auth-failed recovery path.
    private fun handleE2eAuthFailedRecoveryInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        // Forwards the reason to the auth-failed recovery hook.
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_AUTH_FAIL_RECOVERY") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_AUTH_FAIL_RECOVERY")
        SentryLogcatAdapter.e(TAG,
            "[E2E_INJECT_AUTH_FAIL_RECOVERY] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.e2eInjectAuthFailedRecovery(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E AuthFailed recovery inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_LAW4_PAUSED_HOLD=<reason> drives the paused-hold path.
    private fun handleE2eLaw4PausedHoldInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        // Forwards the reason to the paused-hold hook.
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_LAW4_PAUSED_HOLD") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_LAW4_PAUSED_HOLD")
        SentryLogcatAdapter.e(TAG,
            "[E2E_INJECT_LAW4_PAUSED_HOLD] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.e2eInjectLaw4PausedHold(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E Law4 paused hold inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_DNS_PATH_DEGRADED=<reason> simulates a degraded DNS path.
    private fun handleE2eDnsPathDegradedInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_DNS_PATH_DEGRADED") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_DNS_PATH_DEGRADED")
        SentryLogcatAdapter.e(TAG, "[E2E_INJECT_DNS_PATH_DEGRADED] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.e2eInjectDnsPathDegraded(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E DNS path-degraded inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_MAG_APRIME_SERVICE_STOPPED=<reason> simulates an unexpected service stop.
    private fun handleE2eMagAPrimeServiceStoppedInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        // Forwards the reason to the unexpected service-stop hook.
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_MAG_APRIME_SERVICE_STOPPED") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_MAG_APRIME_SERVICE_STOPPED")
        SentryLogcatAdapter.e(TAG,
            "[E2E_INJECT_MAG_APRIME_SERVICE_STOPPED] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.e2eInjectMagAPrimeUnexpectedServiceStopped(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E Mag A\u2032 ServiceStopped inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_MAG_APRIME_REVOKE=<reason> simulates a service stop after an external revoke.
    private fun handleE2eMagAPrimeRevokeInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        // Same steps as the service-stopped handler, but it forwards to the external-revoke
        // variant.
        val reason =
            intent.getStringExtra("DRADEDEX_E2E_INJECT_MAG_APRIME_REVOKE") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_MAG_APRIME_REVOKE")
        SentryLogcatAdapter.e(TAG,
            "[E2E_INJECT_MAG_APRIME_REVOKE] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager
                    .e2eInjectMagAPrimeExternalRevokeServiceStopped(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E Mag A\u2032 revoke inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_FC_BG06_NET_BLOCKED=<reason> drives the FC-BG-06 NET_BLOCKED path.
    private fun handleE2eFcBg06NetBlockedInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        // Forwards the reason to the FC-BG-06 hook.
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_FC_BG06_NET_BLOCKED") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_FC_BG06_NET_BLOCKED")
        SentryLogcatAdapter.e(TAG, "[E2E_INJECT_FC_BG06_NET_BLOCKED] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.e2eInjectFcBg06NetBlocked(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E FC-BG-06 NET_BLOCKED inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_FC_BG05_PROTOCOL_GRACE=<reason> drives the FC-BG-05 protocol grace path.
    private fun handleE2eFcBg05ProtocolGraceInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        // Forwards the reason to the FC-BG-05 hook.
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_FC_BG05_PROTOCOL_GRACE") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_FC_BG05_PROTOCOL_GRACE")
        SentryLogcatAdapter.e(TAG, "[E2E_INJECT_FC_BG05_PROTOCOL_GRACE] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.e2eInjectFcBg05ProtocolGrace(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E FC-BG-05 protocol grace inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_FORCE_DISCONNECT_PRESERVE=<reason> drives a force-disconnect
    // that keeps the preserved state.
    private fun handleE2eForceDisconnectPreserveInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        // Forwards the reason to the force-disconnect hook that keeps the preserved state.
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_FORCE_DISCONNECT_PRESERVE") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_FORCE_DISCONNECT_PRESERVE")
        SentryLogcatAdapter.e(TAG, "[E2E_INJECT_FORCE_DISCONNECT_PRESERVE] reason=$reason")
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.e2eInjectForceDisconnectPreserve(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E forceDisconnect preserve inject failed: ${e.message}", e)
            }
        }
    }

    // DRADEDEX_E2E_INJECT_RAW_PROCESS_DEATH=<reason> kills the own process directly,
    // without closing the TUN or setting any expected-kill flag.
    private fun handleE2eRawProcessDeathInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        // Any present value triggers the kill. The value appears only in the log line.
        val reason = intent.getStringExtra("DRADEDEX_E2E_INJECT_RAW_PROCESS_DEATH") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_RAW_PROCESS_DEATH")
        // The marker is logged with the pid before the kill, because nothing can be logged
        // afterwards.
        SentryLogcatAdapter.e(TAG,
            "[E2E_INJECT_RAW_PROCESS_DEATH] reason=$reason pid=${android.os.Process.myPid()} " +
                "(no forceCloseTun; no expected-kill latch)")
        // killProcess on the process's own pid ends it immediately. The extra removal above does
        // not outlive the process, and nothing after this call runs.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    // Toggle for [Settings.e2eSyntheticColdBootResidual] (1/on/true or 0/off/false).
    // Arming it also clears the persisted VPN intent and session-alive flags.
    private fun handleE2eSyntheticColdBootResidualInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        val raw = intent.getStringExtra("DRADEDEX_E2E_INJECT_SYNTHETIC_COLD_BOOT_RESIDUAL") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_SYNTHETIC_COLD_BOOT_RESIDUAL")
        // The value is lowercased but not trimmed. "ON" arms the flag, while " on" with a leading
        // space counts as unknown and is ignored after being logged.
        val on = when (raw.lowercase()) {
            "1", "on", "true" -> true
            "0", "off", "false" -> false
            else -> {
                SentryLogcatAdapter.e(TAG,
                    "[E2E_INJECT_SYNTHETIC_COLD_BOOT_RESIDUAL] ignore unknown value=$raw")
                return
            }
        }
        // Disarming writes only this flag and leaves vpnIntendedOn and vpnSessionAlive as they
        // were.
        Settings.e2eSyntheticColdBootResidual = on
        if (on) {
            Settings.vpnIntendedOn = false
            Settings.vpnSessionAlive = false
        }
        // The log reads vpnIntendedOn back after the write, so an armed run logs
        // vpnIntendedOn=false.
        SentryLogcatAdapter.e(TAG,
            "[E2E_INJECT_SYNTHETIC_COLD_BOOT_RESIDUAL] set=$on vpnIntendedOn=${Settings.vpnIntendedOn}")
    }

    // Sets [Settings.e2eSyntheticLiveRuntimeUnowned]:
    // - `1` / `on` / `true`: set the flag only.
    // - `0` / `off` / `false`: clear the flag only.
    // - anything else (`heal` maps to a default reason): set the flag and report a
    //   connecting-orphan TUN stall with that reason.
    private fun handleE2eLiveRuntimeUnownedInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        val raw = intent.getStringExtra("DRADEDEX_E2E_INJECT_LIVE_RUNTIME_UNOWNED") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_LIVE_RUNTIME_UNOWNED")
        // Trimming happens before matching, so " on " counts as "on" here, unlike in the cold-boot
        // toggle.
        val trimmed = raw.trim()
        // An all-whitespace value returns only after the extra has already been removed, so it is
        // consumed silently.
        if (trimmed.isEmpty()) return
        // Example: "Heal" lowercases to "heal" and maps to the fixed reason string. "MyCase"
        // matches no branch and becomes the reason with its original casing.
        val reason = when (trimmed.lowercase()) {
            "1", "on", "true" -> {
                Settings.e2eSyntheticLiveRuntimeUnowned = true
                SentryLogcatAdapter.e(TAG,
                    "[E2E_INJECT_LIVE_RUNTIME_UNOWNED] set=true")
                return
            }
            "0", "off", "false" -> {
                Settings.e2eSyntheticLiveRuntimeUnowned = false
                SentryLogcatAdapter.e(TAG,
                    "[E2E_INJECT_LIVE_RUNTIME_UNOWNED] set=false")
                return
            }
            "heal" -> "e2e_inject/live_runtime_unowned"
            else -> trimmed
        }
        // Every non-toggle value arms the flag before reporting the orphan, so the heal path
        // always runs with the flag set.
        Settings.e2eSyntheticLiveRuntimeUnowned = true
        SentryLogcatAdapter.e(TAG,
            "[E2E_INJECT_LIVE_RUNTIME_UNOWNED] heal reason=$reason")
        // The heal report runs on IO under lifecycleScope. A failure there is logged but does not
        // undo the flag set above.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                vpnConnectionManager.reportConnectingOrphanTunStuck(reason)
            } catch (e: Throwable) {
                SentryLogcatAdapter.e(TAG,
                    "E2E LIVE_RUNTIME inject heal failed: ${e.message}", e)
            }
        }
    }

    // Sets [Settings.e2eSyntheticFootprintWithoutOwner]. `0` / `off` / `false` clears
    // it; any other non-empty value arms it and clears the persisted VPN intent and
    // session-alive flags.
    private fun handleE2eFootprintWithoutOwnerInject(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        val raw = intent.getStringExtra("DRADEDEX_E2E_INJECT_FOOTPRINT_WITHOUT_OWNER") ?: return
        intent.removeExtra("DRADEDEX_E2E_INJECT_FOOTPRINT_WITHOUT_OWNER")
        // Trimming makes " off " match the clearing branch. A blank value is consumed and then
        // ignored.
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return
        // The on branch and the catch-all branch write the same three settings. They differ only
        // in the log text, which for the catch-all includes the trimmed value as the arm reason.
        when (trimmed.lowercase()) {
            "1", "on", "true" -> {
                Settings.e2eSyntheticFootprintWithoutOwner = true
                Settings.vpnIntendedOn = false
                Settings.vpnSessionAlive = false
                SentryLogcatAdapter.e(TAG,
                    "[E2E_INJECT_FOOTPRINT_WITHOUT_OWNER] set=true intended_off=true")
            }
            "0", "off", "false" -> {
                // Clearing touches only this flag. vpnIntendedOn and vpnSessionAlive keep their
                // current values.
                Settings.e2eSyntheticFootprintWithoutOwner = false
                SentryLogcatAdapter.e(TAG,
                    "[E2E_INJECT_FOOTPRINT_WITHOUT_OWNER] set=false")
            }
            else -> {
                Settings.e2eSyntheticFootprintWithoutOwner = true
                Settings.vpnIntendedOn = false
                Settings.vpnSessionAlive = false
                SentryLogcatAdapter.e(TAG,
                    "[E2E_INJECT_FOOTPRINT_WITHOUT_OWNER] arm reason=$trimmed " +
                        "intended_off=true")
            }
        }
    }

    // Toggle for [SmClusterCutover.executeEarlyGreenProjection]; accepts
    // 0|1|off|on|false|true (case-insensitive).
    private fun handleE2eEarlyGreenToggle(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        val raw = intent.getStringExtra("DRADEDEX_E2E_EARLYGREEN") ?: return
        // Consume so recreate / config-change without intent does not re-fire.
        intent.removeExtra("DRADEDEX_E2E_EARLYGREEN")
        // Matching is case-insensitive without trimming. Unrecognized values are logged and leave
        // the current projection setting unchanged.
        val value = when (raw.lowercase()) {
            "1", "on", "true" -> true
            "0", "off", "false" -> false
            else -> {
                SentryLogcatAdapter.e(TAG,
                    "[E2E_EARLYGREEN] ignore unknown value=$raw")
                return
            }
        }
        // The value is written straight to a static-style member of SmClusterCutover, so every
        // later reader sees it, not just this activity.
        SmClusterCutover.executeEarlyGreenProjection = value
        SentryLogcatAdapter.e(TAG,
            "[E2E_EARLYGREEN] set=${if (value) "on" else "off"}")
    }

    // Toggle for [SmClusterCutover.fastWarmConnectPath].
    private fun handleE2eFastWarmToggle(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        val raw = intent.getStringExtra("DRADEDEX_E2E_FASTWARM") ?: return
        intent.removeExtra("DRADEDEX_E2E_FASTWARM")
        // Same parsing rules as the early-green toggle. An unknown value leaves
        // fastWarmConnectPath unchanged.
        val value = when (raw.lowercase()) {
            "1", "on", "true" -> true
            "0", "off", "false" -> false
            else -> {
                SentryLogcatAdapter.e(TAG, "[E2E_FASTWARM] ignore unknown value=$raw")
                return
            }
        }
        SmClusterCutover.fastWarmConnectPath = value
        SentryLogcatAdapter.e(TAG,
            "[E2E_FASTWARM] set=${if (value) "on" else "off"}")
    }

    // Toggle for [SmClusterCutover.stopEngineKeepProtectionEnabled].
    private fun handleE2eEngineKeepProtectionToggle(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        val raw = intent.getStringExtra("DRADEDEX_E2E_WP5_ENGINE_KEEP_PROTECTION") ?: return
        intent.removeExtra("DRADEDEX_E2E_WP5_ENGINE_KEEP_PROTECTION")
        // Same parsing rules. An unknown value leaves stopEngineKeepProtectionEnabled unchanged.
        val value = when (raw.lowercase()) {
            "1", "on", "true" -> true
            "0", "off", "false" -> false
            else -> {
                SentryLogcatAdapter.e(TAG,
                    "[E2E_WP5_ENGINE_KEEP_PROTECTION] ignore unknown value=$raw")
                return
            }
        }
        SmClusterCutover.stopEngineKeepProtectionEnabled = value
        SentryLogcatAdapter.e(TAG,
            "[E2E_WP5_ENGINE_KEEP_PROTECTION] set=${if (value) "on" else "off"}")
    }

    // Toggle for [SmClusterCutover.e2eForceReplacementFail].
    private fun handleE2eReplacementFailToggle(intent: Intent?) {
        if (!BuildConfig.DEBUG || intent == null) return
        val raw = intent.getStringExtra("DRADEDEX_E2E_WP5_REPLACEMENT_FAIL") ?: return
        intent.removeExtra("DRADEDEX_E2E_WP5_REPLACEMENT_FAIL")
        // Same parsing rules. An unknown value leaves e2eForceReplacementFail unchanged.
        val value = when (raw.lowercase()) {
            "1", "on", "true" -> true
            "0", "off", "false" -> false
            else -> {
                SentryLogcatAdapter.e(TAG,
                    "[E2E_WP5_REPLACEMENT_FAIL] ignore unknown value=$raw")
                return
            }
        }
        SmClusterCutover.e2eForceReplacementFail = value
        SentryLogcatAdapter.e(TAG,
            "[E2E_WP5_REPLACEMENT_FAIL] set=${if (value) "on" else "off"}")
    }

    /**
     * Handle deep link callbacks:
     * - dradedex://link/telegram \u2192 Telegram account linked callback
     * - dradedex://refresh \u2192 activate adaptive subscription polling
     * - dradedex://payment \u2192 Return from payment page \u2192 refresh subscription
     */
    private fun handleLinkDeepLink(intent: Intent?) {
        // An intent without a data URI, such as a launcher or E2E-only intent, ends the method
        // here.
        val uri = intent?.data ?: return
        Log.d("DradeDex.MainActivity", "handleLinkDeepLink: ${uri.scheme}://${uri.host}${uri.path}")
        // Only the dradedex scheme is handled here. Other schemes are dropped without a log line.
        if (uri.scheme != "dradedex") return

        // Dispatch is on the URI host only. Query parameters matter only for the payment host.
        when (uri.host) {
            "link" -> {
                // Only the exact path "/telegram" is accepted. "/telegram/" or any other path is
                // logged as unknown and the flow is not touched.
                if (uri.path == "/telegram") {
                    Log.d("DradeDex.MainActivity", "Telegram link callback received")
                    // The StateFlows are property initializers, so they exist before onCreate even
                    // though they are declared further down. A second link arriving before anyone
                    // reads the flow overwrites the first URI.
                    pendingTelegramLinkUri.value = uri
                } else {
                    io.sentry.android.core.SentryLogcatAdapter.w("DradeDex.MainActivity", "Unknown link path: ${uri.path}")
                }
            }
            "refresh" -> {
                Log.d("DradeDex.MainActivity", "Refresh deep link received \u2014 activating adaptive polling")
                // The refresh host only raises the awaiting-update flag in the repository and sets
                // no activity state.
                subscriptionRepository.setAwaitingUpdate(true)
            }
            "payment" -> {
                val paymentId = uri.getQueryParameter("payment_id")?.toLongOrNull()
                Log.d("DradeDex.MainActivity", "Payment return callback: path=${uri.path}, payment_id=$paymentId")
                subscriptionRepository.setAwaitingUpdate(true)
                pendingPaymentReturn.value = paymentId
                // The boolean is set even when paymentId is null. This lets readers tell "returned
                // without an id" apart from "no payment return".
                hasPendingPaymentReturn.value = true
            }
            else -> {
                io.sentry.android.core.SentryLogcatAdapter.w("DradeDex.MainActivity", "Unknown deep link host: ${uri.host}")
            }
        }
    }

    /** Telegram link callback URI from the last matching deep link. */
    val pendingTelegramLinkUri = MutableStateFlow<Uri?>(null)

    /** Payment id from the last payment-return deep link. */
    val pendingPaymentReturn = MutableStateFlow<Long?>(null)

    /** Set when a payment-return deep link arrives. */
    val hasPendingPaymentReturn = MutableStateFlow(false)

    /** Observes [SessionManager.sessionEvents]; an expired session routes back to login. */
    private fun observeSessionEvents() {
        // Launched in lifecycleScope, so collection stops when the activity is destroyed.
        lifecycleScope.launch {
            // collectLatest cancels the handling of one event if a newer one arrives while it is
            // still suspended. Each event gets a freshly constructed handler bound to this
            // activity.
            sessionManager.sessionEvents.collectLatest { event ->
                MainActivityObserveSessionEvents(this@MainActivity).invoke(event)
            }
        }
    }

    // Shows the Always-on VPN education dialog on the first connection.
    private fun observeFirstConnectionForAlwaysOnEducation() {
        // This observer and the two below run three independent collections of connectionEvents,
        // one per prompt.
        lifecycleScope.launch {
            // Each event is passed to a newly created handler instance. This collector holds no
            // state of its own between events.
            vpnConnectionManager.connectionEvents.collectLatest { event ->
                MainActivityObserveFirstConnectionForAlwaysOnEducation(this@MainActivity).invoke(event)
            }
        }
    }

    // Shows the battery optimization prompt on the first connection.
    private fun observeFirstConnectionForBatteryPrompt() {
        lifecycleScope.launch {
            // Uses the same per-event handler construction as the other two first-connection
            // observers.
            vpnConnectionManager.connectionEvents.collectLatest { event ->
                MainActivityObserveFirstConnectionForBatteryPrompt(this@MainActivity).invoke(event)
            }
        }
    }

    // Shows the Quick Settings tile prompt on the first connection.
    private fun observeFirstConnectionForTilePrompt() {
        lifecycleScope.launch {
            // Uses the same per-event handler construction as the other two first-connection
            // observers.
            vpnConnectionManager.connectionEvents.collectLatest { event ->
                MainActivityObserveFirstConnectionForTilePrompt(this@MainActivity).invoke(event)
            }
        }
    }

    /**
     * Navigate to LoginActivity (clears the task).
     */
    internal fun navigateToLogin() {
        Log.i("DradeDex.MainActivity", "Navigating to LoginActivity...")
        val intent = Intent(this, LoginActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK removes every activity in the current task, so back
            // navigation cannot return to this screen.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        // finish() ends this instance too. onCreate returns right after calling this method, so
        // content and observers never start.
        finish()
    }

    companion object {
        /**
         * Used by the E2E handlers. Other log calls in this class write the same tag as a literal
         * string.
         */
        private const val TAG = "DradeDex.MainActivity"
    }

    /**
     * Custom ActivityResultContract for VPN permission.
     * Launches the consent intent with FLAG_ACTIVITY_NO_ANIMATION,
     * FLAG_ACTIVITY_CLEAR_TOP and FLAG_ACTIVITY_REORDER_TO_FRONT.
     */
    private class VpnPermissionContract : ActivityResultContract<Intent, Boolean>() {
        /**
         * Adds the flags to the intent returned by VpnService.prepare and returns that same object
         * rather than a copy.
         */
        override fun createIntent(context: Context, input: Intent): Intent {
            input.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            input.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            input.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            return input
        }

        /**
         * Only RESULT_OK counts as granted. RESULT_CANCELED, an OEM auto-dismissal and any other
         * code all map to false, and the elapsed-time check in the launcher callback then tells
         * them apart.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            return resultCode == Activity.RESULT_OK
        }
    }
}
