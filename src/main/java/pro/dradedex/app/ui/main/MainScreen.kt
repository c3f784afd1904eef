/*
 * Builds the app's main Compose shell: a Scaffold whose bottom bar switches among four top-level
 * tabs, and whose NavHost maps each Screen route to a destination. Each destination gets its
 * ViewModel through Hilt, collects that ViewModel's flows and passes the values and callbacks into
 * a screen composable. One PaymentViewModel created at MainScreen level is shared by several
 * destinations, so Home, Servers and Account all open the account website through the same object.
 * The one remembered NavHostController drives both the NavHost and BottomNavigationBar, which
 * reads the current back stack entry to highlight a tab. The Account and LoginMethods destinations
 * also read pending payment-return and Telegram-link flows exposed by the hosting MainActivity.
 */
package pro.dradedex.app.ui.main

import android.content.Intent
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.BarChart as OutlinedBarChart
import androidx.compose.material.icons.outlined.Explore as OutlinedExplore
import androidx.compose.material.icons.outlined.Home as OutlinedHome
import androidx.compose.material.icons.outlined.Person as OutlinedPerson
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import io.sentry.android.core.SentryLogcatAdapter
import pro.dradedex.app.domain.model.ErrorAction
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.ui.account.AccountScreen
import pro.dradedex.app.ui.account.AccountViewModel
import pro.dradedex.app.ui.account.LinkedAccountsViewModel
import pro.dradedex.app.ui.account.LoginMethodsScreen
import pro.dradedex.app.ui.devices.DevicesScreen
import pro.dradedex.app.ui.home.HomeScreen
import pro.dradedex.app.ui.home.HomeViewModel
import pro.dradedex.app.ui.payment.PaymentState
import pro.dradedex.app.ui.payment.PaymentViewModel
import pro.dradedex.app.ui.servers.ServersScreen
import pro.dradedex.app.ui.servers.ServersViewModel
import pro.dradedex.app.ui.settings.SettingsScreen
import pro.dradedex.app.ui.settings.SettingsViewModel
import pro.dradedex.app.ui.statistics.AccountUsageScreen
import pro.dradedex.app.ui.statistics.StatisticsScreen
import pro.dradedex.app.ui.statistics.StatisticsViewModel
import pro.dradedex.app.ui.support.SupportChatLauncher
import pro.dradedex.app.ui.support.SupportChatScreen
import pro.dradedex.app.ui.support.SupportChatViewModel
import pro.dradedex.app.util.PaymentBrowser

/**
 * withPermission receives an action that needs the VPN permission and decides when to run it. The
 * default `{ it() }` calls onGranted at once, so a caller that passes nothing gets no permission
 * gate at all.
 */
@Composable
fun MainScreen(withPermission: (onGranted: () -> Unit) -> Unit = { it() }) {
    // Remembered, so the back stack survives recomposition. This single controller is passed to
    // BottomNavigationBar, so tab taps and in-screen navigation act on the same stack.
    val navController = rememberNavController()
    val context = LocalContext.current
    // Called outside NavHost, so this instance is scoped to the enclosing ViewModelStoreOwner
    // rather than to a back stack entry. Every destination below that uses paymentVm shares it.
    val paymentVm: PaymentViewModel = hiltViewModel()
    // Plain collectAsState keeps collecting for as long as MainScreen is in composition, whatever
    // the lifecycle state.
    val accountUrl by paymentVm.accountUrl.collectAsState()

    // Open a pending account URL in the payment browser, then consume it
    LaunchedEffect(accountUrl) {
        // The effect is keyed on the URL value, so it reruns only when that value changes. A null
        // value skips the block, and a non-null one is opened and then handed back through
        // consumeAccountUrl.
        accountUrl?.let {
            PaymentBrowser.openPaymentPage(context, it)
            paymentVm.consumeAccountUrl()
        }
    }

    // innerPadding includes the bottom bar's height, so NavHost content is inset above the bar
    // instead of being drawn under it. All four transitions last 300 ms. Forward navigation fades
    // and slides toward Start, and pops slide toward End, so going back plays the reverse motion.
    Scaffold(
        bottomBar = {
            BottomNavigationBar(navController = navController)
        }
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = Screen.Home.route,
            modifier = Modifier.padding(innerPadding),
            enterTransition = {
                fadeIn(animationSpec = tween(300)) + slideIntoContainer(
                    towards = AnimatedContentTransitionScope.SlideDirection.Start,
                    animationSpec = tween(300)
                )
            },
            exitTransition = {
                fadeOut(animationSpec = tween(300)) + slideOutOfContainer(
                    towards = AnimatedContentTransitionScope.SlideDirection.Start,
                    animationSpec = tween(300)
                )
            },
            popEnterTransition = {
                fadeIn(animationSpec = tween(300)) + slideIntoContainer(
                    towards = AnimatedContentTransitionScope.SlideDirection.End,
                    animationSpec = tween(300)
                )
            },
            popExitTransition = {
                fadeOut(animationSpec = tween(300)) + slideOutOfContainer(
                    towards = AnimatedContentTransitionScope.SlideDirection.End,
                    animationSpec = tween(300)
                )
            }
        ) {
            // Home is the start destination. hiltViewModel() here is scoped to Home's back stack
            // entry, so the same HomeViewModel is reused when the user goes to Servers and pops
            // back, as long as Home stays on the stack.
            composable(Screen.Home.route) {
                val homeViewModel: HomeViewModel = hiltViewModel()
                val lifecycleOwner = LocalLifecycleOwner.current
                // Inside a NavHost destination, LocalLifecycleOwner is the back stack entry, so
                // onAppResumed fires whenever this entry reaches RESUMED. That covers returning
                // from another destination as well as the app coming back to the foreground.
                // onDispose removes the observer, so homeViewModel is not called after the
                // destination leaves composition.
                DisposableEffect(lifecycleOwner) {
                    val observer = object : DefaultLifecycleObserver {
                        override fun onResume(owner: LifecycleOwner) {
                            homeViewModel.onAppResumed()
                        }
                    }
                    // Adding an observer to a lifecycle that is already RESUMED replays the events
                    // up to the current state, so onAppResumed also runs once on first
                    // composition.
                    lifecycleOwner.lifecycle.addObserver(observer)
                    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
                }
                // collectAsStateWithLifecycle stops collecting below STARTED. These values
                // therefore hold their last emission while the entry is stopped and update again
                // on restart.
                val vpnState by homeViewModel.vpnState.collectAsStateWithLifecycle()
                val trustedConnectionState by homeViewModel.trustedConnectionState.collectAsStateWithLifecycle()
                val selectedServer by homeViewModel.selectedServer.collectAsStateWithLifecycle()
                val trafficStats by homeViewModel.trafficStats.collectAsStateWithLifecycle()
                val userInfo by homeViewModel.userInfo.collectAsStateWithLifecycle()
                val dashboard by homeViewModel.dashboard.collectAsStateWithLifecycle()
                val connectedBackendAddress by homeViewModel.connectedBackendAddress.collectAsStateWithLifecycle()
                val quickConnectServers by homeViewModel.quickConnectServers.collectAsStateWithLifecycle()
                val isLoading by homeViewModel.isLoading.collectAsStateWithLifecycle()
                val allowPreparingRecoveryTap by homeViewModel.allowPreparingRecoveryTap.collectAsStateWithLifecycle()
                val error by homeViewModel.error.collectAsStateWithLifecycle()
                val connectionLogEntries by homeViewModel.connectionLogEntries.collectAsStateWithLifecycle()
                val currentConnectionLog by homeViewModel.currentConnectionLog.collectAsStateWithLifecycle()

                HomeScreen(
                    vpnState = vpnState,
                    trustedConnectionState = trustedConnectionState,
                    selectedServer = selectedServer,
                    trafficStats = trafficStats,
                    userInfo = userInfo,
                    dashboard = dashboard,
                    connectedBackendAddress = connectedBackendAddress,
                    quickConnectServers = quickConnectServers,
                    connectionLogEntries = connectionLogEntries,
                    currentConnectionLog = currentConnectionLog,
                    isLoading = isLoading,
                    allowPreparingRecoveryTap = allowPreparingRecoveryTap,
                    error = error,
                    onConnectClick = {
                        // Only prompt for VPN permission when starting a fresh connection;
                        // disconnect doesn't need it.
                        val needsPrompt = vpnState is VpnState.Disconnected || vpnState is VpnState.Error
                        Log.d(
                            "DradeDex.MainActivity",
                            "Power tap route: state=${vpnState::class.java.simpleName}, needsPermission=$needsPrompt"
                        )
                        if (needsPrompt) {
                            // vpnState is read when the tap happens. Disconnected or Error gives
                            // needsPrompt = true, and toggleConnection runs only through
                            // withPermission's onGranted path. Any other VpnState calls
                            // toggleConnection directly.
                            withPermission { homeViewModel.toggleConnection() }
                        } else {
                            // Stop / cancel bypasses the permission gate.
                            homeViewModel.toggleConnection()
                        }
                    },
                    onServersClick = {
                        navController.navigate(Screen.Servers.route)
                    },
                    onSettingsClick = {
                        navController.navigate(Screen.Settings.route)
                    },
                    onRetryServers = {
                        homeViewModel.retryLoadServers()
                    },
                    onErrorAction = { action ->
                        when (action) {
                            // VIEW_ACCOUNT and MANAGE_DEVICES act only through navigation or
                            // paymentVm. Unlike the other branches, they never call
                            // homeViewModel.handleErrorAction.
                            ErrorAction.VIEW_ACCOUNT -> {
                                // Open the web account panel.
                                paymentVm.openAccountWebsite()
                            }
                            ErrorAction.MANAGE_DEVICES -> {
                                // Open the native devices screen.
                                navController.navigate(Screen.Devices.route) {
                                    // launchSingleTop stops a second Devices entry from being
                                    // pushed if Devices is already on top.
                                    launchSingleTop = true
                                }
                            }
                            ErrorAction.CONTACT_SUPPORT,
                            ErrorAction.REPORT -> {
                                // Both open support via SupportChatLauncher; the
                                // inline chat is reached through the callback.
                                homeViewModel.handleErrorAction(action)
                                // The ViewModel gets the action first, and then the launcher runs.
                                // onOpenInlineChat navigates within this same NavHost, with
                                // single-top so repeated requests don't stack chat screens.
                                SupportChatLauncher.open(
                                    context = context,
                                    onOpenInlineChat = {
                                        navController.navigate(Screen.SupportChat.route) {
                                            launchSingleTop = true
                                        }
                                    },
                                )
                            }
                            ErrorAction.TRY_DIFFERENT_SERVER -> {
                                // Let the user pick a different server.
                                homeViewModel.handleErrorAction(action)
                                // popUpTo Home with saveState pops and saves every entry above
                                // Home, and restoreState brings back a saved Servers state if one
                                // exists. Home stays on the stack, so Back from Servers lands
                                // there. This matches how the bottom bar keeps Home underneath
                                // other tabs.
                                navController.navigate(Screen.Servers.route) {
                                    popUpTo(Screen.Home.route) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            }
                            // Remaining actions only go to the ViewModel.
                            else -> {
                                // This covers every ErrorAction value not matched above, so a
                                // newly added action type is forwarded to the ViewModel without
                                // causing a navigation.
                                homeViewModel.handleErrorAction(action)
                            }
                        }
                    },
                    onFixPermissions = { },
                    onOpenAccountWebsite = {
                        paymentVm.openAccountWebsite()
                    },
                    onQuickConnect = { server ->
                        // Same permission path as the connect button.
                        withPermission { homeViewModel.quickConnect(server) }
                    },
                    onOpenVpnSettings = {
                        // Open the Android system VPN settings.
                        try {
                            // If no activity handles ACTION_VPN_SETTINGS, startActivity throws.
                            // The broad Throwable catch turns that into a logged warning, and the
                            // tap does nothing visible.
                            context.startActivity(
                                Intent(android.provider.Settings.ACTION_VPN_SETTINGS)
                            )
                        } catch (t: Throwable) {
                            SentryLogcatAdapter.w(
                                "DradeDex.MainActivity",
                                "Open VPN settings failed: ${t.message}",
                            )
                        }
                    },
                )
            }

            // Servers is reached from the bottom bar, from Home's server button and from the
            // TRY_DIFFERENT_SERVER error action. Picking a server applies it and pops back, so the
            // user returns to whatever entry lies below Servers.
            composable(Screen.Servers.route) {
                val serversViewModel: ServersViewModel = hiltViewModel()
                val servers by serversViewModel.servers.collectAsStateWithLifecycle()
                val selectedServerId by serversViewModel.selectedServerId.collectAsStateWithLifecycle()
                val recentCountryCodes by serversViewModel.recentCountryCodes.collectAsStateWithLifecycle()
                val userPlan by serversViewModel.userPlan.collectAsStateWithLifecycle()
                val allowedGeos by serversViewModel.allowedGeos.collectAsStateWithLifecycle()
                val isLoading by serversViewModel.isLoading.collectAsStateWithLifecycle()

                // onUpgrade reuses the shared paymentVm path. The plan and allowedGeos values are
                // passed straight through for ServersScreen to use.
                ServersScreen(
                    servers = servers,
                    selectedServerId = selectedServerId,
                    recentCountryCodes = recentCountryCodes,
                    plan = userPlan,
                    allowedCountryCodes = allowedGeos,
                    isRefreshing = isLoading,
                    onServerClick = { server ->
                        serversViewModel.applyServerSelection(server)
                        navController.popBackStack()
                    },
                    onRefresh = { serversViewModel.refreshServers() },
                    onUpgrade = { paymentVm.openAccountWebsite() },
                )
            }

            // The first three flows are collected with lifecycle awareness, while the rest use
            // plain collectAsState and keep collecting while the destination is composed.
            composable(Screen.Statistics.route) {
                val statisticsViewModel: StatisticsViewModel = hiltViewModel()
                val user by statisticsViewModel.user.collectAsStateWithLifecycle()
                val dashboard by statisticsViewModel.dashboard.collectAsStateWithLifecycle()
                val deviceListInfo by statisticsViewModel.deviceListInfo.collectAsStateWithLifecycle()
                val planDeviceLimit by statisticsViewModel.planDeviceLimit.collectAsState()
                val devicesError by statisticsViewModel.devicesError.collectAsState()
                val vpnState by statisticsViewModel.vpnState.collectAsState()
                val trafficStats by statisticsViewModel.trafficStats.collectAsState()
                val sessionStartMs by statisticsViewModel.sessionStartMs.collectAsState()
                // connectionDuration is passed as a function, not a value, so each time
                // StatisticsScreen calls it, getConnectionDuration runs again instead of returning
                // a value captured at composition. AccountUsage is pushed on top of Statistics
                // without popUpTo, so Back returns here.
                StatisticsScreen(
                    user = user,
                    dashboard = dashboard,
                    deviceListInfo = deviceListInfo,
                    planDeviceLimit = planDeviceLimit,
                    devicesError = devicesError,
                    vpnState = vpnState,
                    trafficStats = trafficStats,
                    sessionStartMs = sessionStartMs,
                    connectionDuration = { statisticsViewModel.getConnectionDuration() },
                    onRefresh = { statisticsViewModel.refresh() },
                    onRetryDevices = { statisticsViewModel.retryLoadDevices() },
                    onOpenAccountUsage = { navController.navigate(Screen.AccountUsage.route) },
                )
            }

            // Account combines its own AccountViewModel with the shared paymentVm, so payment
            // state shown here can have been started from any destination that opened the account
            // website.
            composable(Screen.Account.route) {
                val accountViewModel: AccountViewModel = hiltViewModel()
                val user by accountViewModel.user.collectAsState()
                val subscription by accountViewModel.subscription.collectAsState()
                val dashboard by accountViewModel.dashboard.collectAsState()
                val isLoggingOut by accountViewModel.isLoggingOut.collectAsState()
                val isWebPaymentAvailable by paymentVm.isWebPaymentAvailable.collectAsState()
                val paymentState by paymentVm.paymentState.collectAsState()
                // The cast requires the hosting Activity to be MainActivity; any other context
                // throws ClassCastException during composition. The activity provides the pending
                // payment-return flows read below.
                val activity = LocalContext.current as MainActivity

                // Start a payment poll window each time the screen is resumed.
                val lifecycleOwner = LocalLifecycleOwner.current
                // currentStateFlow emits the current state at once and then every change.
                // checkPendingPayment therefore runs on first composition if the entry is resumed,
                // and again on each later return to RESUMED. The collection ends when the
                // destination leaves composition and the effect is cancelled.
                LaunchedEffect(lifecycleOwner) {
                    lifecycleOwner.lifecycle.currentStateFlow.collect { state ->
                        if (state == androidx.lifecycle.Lifecycle.State.RESUMED) {
                            paymentVm.checkPendingPayment()
                        }
                    }
                }

                // The State holders themselves are passed to handlePaymentReturn, not snapshots of
                // their values, so the helper can read the values current at run time rather than
                // those captured when the effect launched.
                val hasPendingPaymentReturnState = activity.hasPendingPaymentReturn.collectAsState()
                val hasPendingPaymentReturn by hasPendingPaymentReturnState
                val pendingPaymentReturn = activity.pendingPaymentReturn.collectAsState()
                // Keyed on the boolean, so the effect relaunches only when the value changes. A
                // false value returns at once, and a value that stays true is not handled again on
                // recomposition.
                LaunchedEffect(hasPendingPaymentReturn) {
                    if (!hasPendingPaymentReturn) return@LaunchedEffect
                    // Handle the payment return stashed by the activity, then consume it.
                    handlePaymentReturn(paymentVm, activity, hasPendingPaymentReturnState, pendingPaymentReturn)
                }

                // Notify about a completed payment and refresh the account
                LaunchedEffect(paymentState) {
                    // A delegated property can't be smart-cast, which is why the explicit cast
                    // follows. resetState runs after every Completed state, successful or not,
                    // while the toast and account refresh happen only on success.
                    when (paymentState) {
                        is PaymentState.Completed -> {
                            val state = paymentState as PaymentState.Completed
                            if (state.success) {
                                // This uses the MainScreen-level context captured above, which
                                // lives inside the same activity as this destination.
                                android.widget.Toast.makeText(context, "Subscription activated!", android.widget.Toast.LENGTH_LONG).show()
                                accountViewModel.refresh()
                            }
                            paymentVm.resetState()
                        }
                        else -> {}
                    }
                }

                // planDeviceLimit is collected inline at the argument, so it is still a State read
                // that recomposes AccountScreen when it changes.
                AccountScreen(
                    user = user,
                    subscription = subscription,
                    dashboard = dashboard,
                    planDeviceLimit = accountViewModel.planDeviceLimit.collectAsState().value,
                    isLoggingOut = isLoggingOut,
                    isWebPaymentAvailable = isWebPaymentAvailable,
                    paymentState = paymentState,
                    onManageLoginMethods = { navController.navigate(Screen.LoginMethods.route) },
                    onLogout = { accountViewModel.logout() },
                    onRefresh = { accountViewModel.refresh() },
                    onOpenAccountWebsite = { paymentVm.openAccountWebsite() },
                    onBuyMore = { paymentVm.openAccountWebsite() },
                    onResetPaymentState = { paymentVm.resetState() },
                    onOpenSettings = { navController.navigate(Screen.Settings.route) },
                    onOpenSupportChat = {
                        navController.navigate(Screen.SupportChat.route) { launchSingleTop = true }
                    },
                )
            }

            // LoginMethods is pushed from Account and leaves through popBackStack. Its ViewModel
            // is scoped to this entry, so the linking state is kept only while the screen stays on
            // the stack.
            composable(Screen.LoginMethods.route) {
                val linkedAccountsViewModel: LinkedAccountsViewModel = hiltViewModel()
                val providers by linkedAccountsViewModel.providers.collectAsState()
                val linkingState by linkedAccountsViewModel.linkingState.collectAsState()
                val isLoading by linkedAccountsViewModel.isLoading.collectAsState()
                val providersLoaded by linkedAccountsViewModel.providersLoaded.collectAsState()
                val emailLinkStep by linkedAccountsViewModel.emailLinkStep.collectAsState()
                // The launcher must be registered during composition, and remember keeps the same
                // registration across recompositions. Its callback turns the Google sign-in result
                // intent into an ID token for the ViewModel.
                val googleLinkResultLauncher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.StartActivityForResult()
                ) { result ->
                    val idToken = try {
                        // getResult throws ApiException when sign-in fails or is cancelled. That
                        // path logs the status code and yields null, and a signed-in account with
                        // no ID token also gives null. In both cases handleGoogleLinkResult
                        // receives null.
                        val account = GoogleSignIn
                            .getSignedInAccountFromIntent(result.data)
                            .getResult(ApiException::class.java)
                        account?.idToken
                    } catch (e: ApiException) {
                        SentryLogcatAdapter.e(
                            "MainScreen",
                            "Google link sign-in failed: code=${e.statusCode}",
                            e
                        )
                        null
                    }
                    linkedAccountsViewModel.handleGoogleLinkResult(idToken)
                }
                // Same cast requirement as on the Account destination; here the activity supplies
                // the Telegram link URI and is passed to startTelegramLink.
                val activity = LocalContext.current as MainActivity
                // The State holder is passed on, not its value, so handleTelegramLink can read the
                // live URI.
                val pendingTgUriState = activity.pendingTelegramLinkUri.collectAsState()
                val pendingTgUri by pendingTgUriState
                LaunchedEffect(pendingTgUri) {
                    // handleTelegramLink parses the callback and clears the URI after handing it
                    // off, so the same link is not processed again when this destination
                    // recomposes or is re-entered.
                    handleTelegramLink(linkedAccountsViewModel, activity, pendingTgUriState)
                }
                // Every callback forwards straight to linkedAccountsViewModel except onLinkGoogle,
                // which builds the sign-in intent and launches it through the launcher registered
                // above, and onBackClick, which pops this entry.
                LoginMethodsScreen(
                    providers = providers,
                    linkingState = linkingState,
                    isLoading = isLoading,
                    providersLoaded = providersLoaded,
                    emailLinkStep = emailLinkStep,
                    onLinkTelegram = { linkedAccountsViewModel.startTelegramLink(activity) },
                    onLinkGoogle = {
                        val signInIntent = linkedAccountsViewModel.getGoogleSignInIntent()
                        googleLinkResultLauncher.launch(signInIntent)
                    },
                    onLinkEmail = { email, password ->
                        linkedAccountsViewModel.linkEmail(email, password)
                    },
                    onVerifyEmailLinkCode = { code ->
                        linkedAccountsViewModel.verifyEmailLinkCode(code)
                    },
                    onResendEmailLinkCode = {
                        linkedAccountsViewModel.resendEmailLinkCode()
                    },
                    onResetEmailLinkFlow = {
                        linkedAccountsViewModel.resetEmailLinkFlow()
                    },
                    onUnlinkProvider = { providerId ->
                        linkedAccountsViewModel.unlinkProvider(providerId)
                    },
                    onClearLinkingStateProp = {
                        linkedAccountsViewModel.clearLinkingState()
                    },
                    onBackClick = {
                        navController.popBackStack()
                    }
                )
            }

            // Because hiltViewModel() is scoped to each back stack entry, AccountUsage gets its
            // own StatisticsViewModel, separate from the Statistics destination's, with its own
            // loading and error state.
            composable(Screen.AccountUsage.route) {
                val statisticsViewModel: StatisticsViewModel = hiltViewModel()
                val accUsageUser by statisticsViewModel.user.collectAsState()
                val accUsageDashboard by statisticsViewModel.dashboard.collectAsState()
                val accUsagePlanDeviceLimit by statisticsViewModel.planDeviceLimit.collectAsState()
                val dashboardLoadFailed by statisticsViewModel.dashboardLoadFailed.collectAsState()
                AccountUsageScreen(
                    user = accUsageUser,
                    dashboard = accUsageDashboard,
                    planDeviceLimit = accUsagePlanDeviceLimit,
                    dashboardLoadFailed = dashboardLoadFailed,
                    onRetryDashboard = { statisticsViewModel.retryDashboard() },
                    onBack = { navController.popBackStack() },
                )
            }

            // The local context here shadows the MainScreen-level one. In practice both are the
            // same LocalContext inside this composition.
            composable(Screen.Settings.route) {
                val settingsViewModel: SettingsViewModel = hiltViewModel()
                val settings by settingsViewModel.settings.collectAsState()
                val connectionLogEntries by settingsViewModel.connectionLogEntries.collectAsState()
                val currentConnectionLog by settingsViewModel.currentConnectionLog.collectAsState()
                val hasGateway by settingsViewModel.hasGateway.collectAsState()
                val useGateway by settingsViewModel.useGateway.collectAsState()
                val selectedProtocol by settingsViewModel.selectedProtocol.collectAsState()
                val context = LocalContext.current
                // Open the system VPN settings whenever the ViewModel requests it.
                LaunchedEffect(Unit) {
                    // LaunchedEffect(Unit) starts once each time Settings enters composition and
                    // is cancelled when it leaves. onOpenAlwaysOnVpnSettings below only calls
                    // requestOpenVpnSettings and does not start an activity itself, so this
                    // collector is what reacts to that request while Settings is shown.
                    collectVpnSettings(settingsViewModel, context)
                }
                // The parameter names differ on the two sides: hasGateway feeds hasAntiDpiConfig,
                // useGateway feeds useXrayCore, and onXrayCoreChange writes back through
                // setUseGateway.
                SettingsScreen(
                    settings = settings,
                    onSettingChange = { key, value ->
                        settingsViewModel.updateSetting(key, value)
                    },
                    // Gateway toggle.
                    hasAntiDpiConfig = hasGateway,
                    useXrayCore = useGateway,
                    onXrayCoreChange = { settingsViewModel.setUseGateway(it) },
                    preferredProtocol = selectedProtocol,
                    onProtocolChange = { settingsViewModel.setProtocol(it) },
                    connectionLogEntries = connectionLogEntries,
                    connectionLog = currentConnectionLog,
                    onOpenSupportFallback = {
                        navController.navigate(Screen.SupportChat.route) {
                            launchSingleTop = true
                        }
                    },
                    onOpenAlwaysOnVpnSettings = { settingsViewModel.requestOpenVpnSettings() },
                )
            }

            // enabled follows identityReady, so the chat screen can be shown before the chat
            // identity is ready, with input controlled by that flag.
            composable(Screen.SupportChat.route) {
                val supportChatViewModel: SupportChatViewModel = hiltViewModel()
                val chatUser by supportChatViewModel.chatUser.collectAsStateWithLifecycle()
                val identityReady by supportChatViewModel.identityReady.collectAsStateWithLifecycle()
                SupportChatScreen(
                    onBack = { navController.popBackStack() },
                    user = chatUser,
                    enabled = identityReady,
                )
            }

            // onOpenHome pops every entry above Home and leaves Home on top, since inclusive is
            // false. If Home is not on the stack, popBackStack returns false and nothing is
            // popped.
            composable(Screen.Devices.route) {
                // Native device-management screen; the screen supplies its own ViewModel.
                DevicesScreen(
                    viewModel = null,
                    onBack = { navController.popBackStack() },
                    onOpenHome = { navController.popBackStack(Screen.Home.route, inclusive = false) },
                )
            }

        }
    }
}

/**
 * currentBackStackEntryAsState is backed by State, so the bar recomposes on every navigation.
 * Before the first destination is set, currentRoute is null and no tab is highlighted.
 */
@Composable
fun BottomNavigationBar(navController: NavHostController) {
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route

    // List order sets the tabs from left to right. Routes with no tab, such as Settings,
    // LoginMethods, AccountUsage, SupportChat and Devices, leave every tab unselected.
    val tabs = listOf(
        NavTab(Screen.Home, Icons.Filled.Home, Icons.Outlined.OutlinedHome, "Home"),
        NavTab(Screen.Servers, Icons.Filled.Explore, Icons.Outlined.OutlinedExplore, "Servers"),
        NavTab(Screen.Statistics, Icons.Filled.BarChart, Icons.Outlined.OutlinedBarChart, "Statistics"),
        NavTab(Screen.Account, Icons.Filled.Person, Icons.Outlined.OutlinedPerson, "Account")
    )

    // The translucent background covers the whole Box, including the system navigation bar area.
    // windowInsetsPadding is applied after it, so only the Row is lifted above that inset.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                MaterialTheme.colorScheme.background.copy(alpha = 0.97f)
            )
            .windowInsetsPadding(WindowInsets.navigationBars)
    ) {
        // Every tab Box uses weight(1f), so the tabs fill the Row's width evenly and SpaceAround
        // has no spare space to spread.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only an exact route match counts as selected, so a destination pushed above a tab
            // leaves that tab unhighlighted.
            tabs.forEach { tab ->
                val isSelected = currentRoute == tab.screen.route

                // Each tab keeps its own color animation, with the route in the label to tell them
                // apart. The selected tab uses primary; the others use onSurfaceVariant at 45%
                // alpha.
                val iconColor by animateColorAsState(
                    targetValue = if (isSelected)
                        MaterialTheme.colorScheme.primary
                    else
                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f),
                    animationSpec = tween(200),
                    label = "tab_color_${tab.screen.route}"
                )
                // scale changes only drawing, not layout. At 1.08 the 22 dp icon draws at about
                // 23.8 dp while its slot keeps the same size, so nearby tabs don't shift.
                val iconScale by animateFloatAsState(
                    targetValue = if (isSelected) 1.08f else 1.0f,
                    animationSpec = tween(150),
                    label = "tab_scale_${tab.screen.route}"
                )
                // With indication = null, taps show no ripple. The remembered source is kept per
                // position in forEach, which is stable because the tab list is fixed.
                val interactionSource = remember { MutableInteractionSource() }

                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(64.dp)
                        .testTag("nav_${tab.screen.route}")
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null
                        ) {
                            // There is no launchSingleTop, so tapping the current tab pops and
                            // pushes a fresh entry. From [Home, Servers], tapping Account pops
                            // Servers and gives [Home, Account]. Tapping Home pops Home too and
                            // pushes a new Home, giving [Home]. That new entry gets a new
                            // HomeViewModel, because its ViewModels are cleared when the popped
                            // entry is destroyed.
                            navController.navigate(tab.screen.route) {
                                if (tab.screen == Screen.Home) {
                                    // Pop back to and including Home.
                                    popUpTo(Screen.Home.route) { inclusive = true }
                                } else {
                                    // For other tabs leave Home in the stack so
                                    // pressing Back lands on Home.
                                    popUpTo(Screen.Home.route)
                                }
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The pill is padded 14 dp by 4 dp around the icon. The 12% primary tint
                    // appears only behind the selected tab's icon.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Icon pill
                        Box(
                            modifier = Modifier
                                .scale(iconScale)
                                .clip(RoundedCornerShape(12.dp))
                                .background(
                                    if (isSelected)
                                        MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                                    else
                                        Color.Transparent
                                )
                                .padding(horizontal = 14.dp, vertical = 4.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The selected tab shows the filled icon and the others show the
                            // outlined one. The label serves as contentDescription even while the
                            // text is hidden.
                            Icon(
                                imageVector = if (isSelected) tab.filledIcon else tab.outlinedIcon,
                                contentDescription = tab.label,
                                modifier = Modifier.size(22.dp),
                                tint = iconColor
                            )
                        }

                        // Only the selected tab shows its text label. It fades and expands in over
                        // 200 ms and collapses out over 150 ms, so tab widths inside each weighted
                        // slot change without moving the other tabs.
                        AnimatedVisibility(
                            visible = isSelected,
                            enter = fadeIn(tween(200)) + expandHorizontally(tween(200)),
                            exit = fadeOut(tween(150)) + shrinkHorizontally(tween(150))
                        ) {
                            // The text reuses the animated iconColor, so the label and icon change
                            // color together.
                            Text(
                                text = tab.label,
                                color = iconColor,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                modifier = Modifier.padding(top = 2.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}
