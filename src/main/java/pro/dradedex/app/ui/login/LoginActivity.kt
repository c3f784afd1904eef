/*
 * Hosts the login screen. It routes Compose UI callbacks, deep links and the QR-scan and Google
 * sign-in results into LoginViewModel, and opens MainActivity once the view model reports a
 * session. Alongside that, it keeps the auth network path prepared through
 * AuthPathCoordinator.prepare on the IO dispatcher. That call runs once at creation, then again,
 * debounced, whenever the default network changes while the activity is started. The authInFlight
 * flag is shared between the Google sign-in flow and the network callback, so path re-preparation
 * is skipped while a Google result is being handled.
 */
package pro.dradedex.app.ui.login

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import pro.dradedex.app.api.AuthPathCoordinator
import pro.dradedex.app.api.PhysicalNetworkBinder
import pro.dradedex.app.auth.SessionManager
import pro.dradedex.app.ui.main.MainActivity
import pro.dradedex.app.ui.theme.DradeDexTheme

@AndroidEntryPoint
class LoginActivity : Hilt_LoginActivity() {

    companion object {
        private const val TAG = "DradeDex.LoginActivity"
        /**
         * Network events arriving within 500 ms of each other collapse into one prepare call,
         * because each event cancels the pending job and restarts the delay.
         */
        private const val NETWORK_SYNC_DEBOUNCE_MS = 500L
    }

    private val viewModel: LoginViewModel by viewModels()
    /**
     * Set when the Google sign-in intent is launched and cleared after its result is handled;
     * while it is true, scheduleAuthNetworkSync drops network events.
     */
    private var authInFlight = false
    private var networkSyncJob: Job? = null

    @Inject lateinit var sessionManager: SessionManager

    @Inject
    lateinit var connectionPool: ConnectionPool

    /**
     * Only a result carrying a "qr_token" extra starts a QR login; a cancelled scan or a missing
     * extra is ignored.
     */
    private val qrScannerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        result.data?.getStringExtra("qr_token")?.let { token ->
            viewModel.loginWithQr(token)
        }
    }

    private val googleSignInLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        authInFlight = true
        lifecycleScope.launch {
            try {
                // With no result data the coroutine returns early, but the finally block still
                // clears authInFlight, so network syncs resume after a cancelled sign-in.
                viewModel.handleGoogleSignIn(result.data ?: return@launch)
            } finally {
                authInFlight = false
            }
        }
    }

    /**
     * All three events feed the same debounced sync. The callback is registered for the default
     * network in onStart and removed in onStop, so it fires only while the activity is started.
     */
    private val authNetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = scheduleAuthNetworkSync()
        override fun onLost(network: Network) = scheduleAuthNetworkSync()
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            scheduleAuthNetworkSync()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AuthPathCoordinator.onLoginScreenStart()
        Log.d(TAG, "onCreate() intent=$intent")
        // Reset session expired flag
        sessionManager.resetSessionExpiredFlag()

        // Handle deep link from intent
        val data = intent?.data
        // Here scheme and host are both checked, whereas onNewIntent passes any intent straight to
        // handleDeepLink, which looks only at host and path.
        if (data?.scheme == "dradedex" && data?.host == "auth") {
            handleDeepLink(intent)
        }

        // If already logged in, go to main
        if (viewModel.isLoggedIn()) {
            // An existing session skips setContent, the login collector and the initial prepare
            // call, because of the return below.
            navigateToMain()
            return
        }

        setContent {
            DradeDexTheme {
                val state by viewModel.state.collectAsState()
                val emailStep by viewModel.emailStep.collectAsState()
                val currentEmail by viewModel.currentEmail.collectAsState()

                LoginScreen(
                    state = state,
                    emailStep = emailStep,
                    currentEmail = currentEmail,
                    onLoginTelegram = { viewModel.startTelegramAuth(this) },
                    onLoginGoogle = {
                        authInFlight = true
                        googleSignInLauncher.launch(viewModel.getGoogleSignInIntent())
                    },
                    onEmailSubmit = { viewModel.onEmailSubmit(it) },
                    onPasswordSubmit = { viewModel.onPasswordSubmit(it) },
                    onRegisterConfirm = { password, confirm -> viewModel.onRegisterConfirm(password, confirm) },
                    onVerifyCode = { viewModel.onVerifyCode(it) },
                    onResendCode = { viewModel.onResendCode() },
                    onForgotPassword = { viewModel.onForgotPassword() },
                    onResetCodeSubmit = { code, newPassword -> viewModel.onResetCodeSubmit(code, newPassword) },
                    onBackToEmail = { viewModel.onBackToEmail() },
                    onBackToPassword = { viewModel.onBackToPassword() },
                    onScanQr = { qrScannerLauncher.launch(Intent(this, QrScannerActivity::class.java)) },
                )
            }
        }

        // Observe login success
        lifecycleScope.launch {
            // Every emission navigates, so repeated successes would each start MainActivity.
            viewModel.loginSuccess.collect {
                navigateToMain()
            }
        }
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // The initial call passes true with the "login_onCreate" label, while
                // network-triggered calls pass false.
                AuthPathCoordinator.prepare(this@LoginActivity, connectionPool, true, "login_onCreate")
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent see the new deep link instead of
        // the launch intent.
        setIntent(intent)
        handleDeepLink(intent)
        if (viewModel.isLoggedIn()) {
            navigateToMain()
        }
    }

    override fun onStart() {
        super.onStart()
        getSystemService(ConnectivityManager::class.java)
            ?.registerDefaultNetworkCallback(authNetworkCallback)
    }

    override fun onStop() {
        // runCatching absorbs the IllegalArgumentException that unregisterNetworkCallback throws
        // for a callback that is not registered.
        runCatching {
            getSystemService(ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(authNetworkCallback)
        }
        super.onStop()
    }

    override fun onDestroy() {
        AuthPathCoordinator.onLoginScreenEnd()
        PhysicalNetworkBinder.unbind(applicationContext)
        super.onDestroy()
    }

    private fun scheduleAuthNetworkSync() {
        // Events during a Google sign-in are dropped, not deferred, so after the flag clears no
        // sync runs until the next network event.
        if (authInFlight) return
        networkSyncJob?.cancel()
        networkSyncJob = lifecycleScope.launch {
            delay(NETWORK_SYNC_DEBOUNCE_MS)
            withContext(Dispatchers.IO) {
                AuthPathCoordinator.prepare(this@LoginActivity, connectionPool, false, "network_callback")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Every resume rechecks the session, so a login completed while the activity was in the
        // background leads straight to main.
        if (viewModel.isLoggedIn()) {
            navigateToMain()
        } else {
            viewModel.resetAuthPendingIfNeeded()
        }
    }

    private fun handleDeepLink(intent: Intent?) {
        val data = intent?.data ?: return
        when {
            // Both "/callback" and "/telegram" go to the same Telegram handler. "/qr" logs in only
            // when a token query parameter is present, and any other path is ignored.
            data.host == "auth" && data.path == "/callback" -> {
                viewModel.handleTelegramDeepLinkCallback()
            }
            data.host == "auth" && data.path == "/telegram" -> {
                viewModel.handleTelegramDeepLinkCallback()
            }
            data.host == "auth" && data.path == "/qr" -> {
                data.getQueryParameter("token")?.let { token ->
                    viewModel.loginWithQr(token)
                }
            }
        }
    }

    /**
     * finish removes the login screen after MainActivity starts, so going back from main does not
     * return here.
     */
    fun navigateToMain() {
        AuthPathCoordinator.onLoginScreenEnd()
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }
}
