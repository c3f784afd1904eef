/*
 * Signs the user in through Telegram, Google, email or QR, stores the resulting session, and signs
 * them out again. Every login call goes through withLoginApiAccess, which holds the foreground API
 * gate and prepares the auth network path before calling the matching auth service. A successful
 * AuthResponse is passed to TokenPersistence.save with secureStorage and authServiceProvider, the
 * login provider is usually recorded, and push-token registration is started in the background.
 * Logout turns off the VPN intent and closes the TUN interface first. It then runs server-side
 * revocations under a shared timeout and clears local state last.
 */
package pro.dradedex.app.data.repository

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.database.Settings
import io.sentry.android.core.SentryLogcatAdapter
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import okhttp3.ConnectionPool
import pro.dradedex.app.api.AuthPathCoordinator
import pro.dradedex.app.api.ForegroundApiGate
import pro.dradedex.app.auth.SessionManager
import pro.dradedex.app.auth.email.EmailAuthService
import pro.dradedex.app.auth.google.GoogleAuthService
import pro.dradedex.app.auth.qr.QrAuthService
import pro.dradedex.app.auth.telegram.TelegramAuthService
import pro.dradedex.app.core.intent.UserIntent
import pro.dradedex.app.data.api.TokenRefreshCoordinator
import pro.dradedex.app.data.api.DradeDexApi
import pro.dradedex.app.data.api.models.AuthResponse
import pro.dradedex.app.data.api.models.EmailCheckResponse
import pro.dradedex.app.data.api.models.toDomain
import pro.dradedex.app.data.auth.TokenPersistence
import pro.dradedex.app.data.local.DeviceIdentity
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.domain.model.User
import pro.dradedex.app.domain.repository.AuthRepository
import pro.dradedex.app.push.PushTokenManager
import pro.dradedex.app.service.LibboxAuthServiceProvider
import pro.dradedex.app.ui.support.SupportChatSessionReset
import pro.dradedex.app.util.SentryReporter

/**
 * Repository implementation for authentication: login flows (Telegram, Google,
 * email, QR), token persistence, token refresh, user fetching and logout.
 */
class AuthRepositoryImpl @Inject constructor(
    @ApplicationContext private val context: Context,
    private val connectionPool: ConnectionPool,
    internal val api: DradeDexApi,
    private val secureStorage: SecureStorage,
    private val telegramAuth: TelegramAuthService,
    private val googleAuth: GoogleAuthService,
    private val emailAuth: EmailAuthService,
    private val qrAuth: QrAuthService,
    private val sessionManager: SessionManager,
    private val authServiceProvider: LibboxAuthServiceProvider,
    private val deviceIdentity: DeviceIdentity,
    private val refreshCoordinator: TokenRefreshCoordinator,
    internal val pushTokenManager: PushTokenManager
) : AuthRepository {

    companion object {
        private const val TAG = "DradeDex.AuthRepo"
    }

    /**
     * The scope uses a SupervisorJob, so a failed background job does not cancel the scope or its
     * sibling jobs. Its jobs run on the IO dispatcher and are never awaited by the login methods
     * that launch them.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A token that is null or empty maps to false. Any non-empty stored token maps to true,
     * without checking whether it is still valid.
     */
    override val isLoggedIn: Flow<Boolean> = secureStorage.accessToken.map { it?.isNotEmpty() == true }

    /**
     * Emits whatever user secureStorage holds. fetchUser keeps this up to date by saving each
     * fetched user.
     */
    override val currentUser: Flow<User?> = secureStorage.user

    // ─── Login API access ───
    // Runs the block with exclusive foreground API access after the auth network path is prepared.
    private suspend fun <T> withLoginApiAccess(tag: String, block: suspend () -> T): T =
        ForegroundApiGate.withExclusiveAccess(tag) {
            // Path preparation runs inside the exclusive section, so no other foreground API call
            // can start between preparing the path and running the login request. The VPN is left
            // up, and the tag doubles as the reason.
            AuthPathCoordinator.prepare(
                context = context,
                connectionPool = connectionPool,
                teardownVpn = false,
                reason = tag
            )
            // The block's value, usually a Result from an auth service, is returned unchanged
            // through the gate.
            block()
        }

    // ─── FCM push registration ───

    /** Registers the stored push token in the background; failures are only logged. */
    private fun registerPushTokenAfterLogin() {
        // Launched without waiting, so a login returns its user before registration finishes or
        // fails.
        backgroundScope.launch {
            try {
                pushTokenManager.registerStoredTokenIfPossible()
            } catch (e: Exception) {
                // Only Exception is caught, and it is logged as a warning. A failed registration
                // never turns a successful login into a failure.
                SentryLogcatAdapter.w(TAG, "Push token registration failed (non-critical): ${e.message}")
            }
        }
    }

    // ─── Shared post-auth logic ───

    override suspend fun saveAuthResponse(response: AuthResponse, provider: String): User {
        // This is the shared save path. Its steps match those inlined in the provider-specific
        // methods: save tokens, record the provider, start push registration, then map to the
        // domain user.
        Log.d(TAG, "saveAuthResponse() provider=$provider user=${response.user.username}")
        TokenPersistence.save(response, secureStorage, authServiceProvider)
        secureStorage.saveLoginProvider(provider)
        registerPushTokenAfterLogin()
        return response.user.toDomain()
    }

    // ─── Telegram ───

    override suspend fun loginWithTelegram(uri: Uri, force: Boolean): Result<User> {
        // Only the scheme, host and path are logged. The URI's query string, which may carry
        // callback data, stays out of the logs.
        Log.d(TAG, "loginWithTelegram() uri=${uri.scheme}://${uri.host}${uri.path} force=$force")
        val result = withLoginApiAccess("login_telegram") {
            telegramAuth.handleCallback(uri, force)
        }
        // A CancellationException wrapped in the Result is rethrown, so coroutine cancellation
        // propagates to the caller instead of being reported to Sentry as a login failure.
        result.onFailure { error ->
            if (error is kotlinx.coroutines.CancellationException) throw error
            SentryLogcatAdapter.e(TAG, "loginWithTelegram() FAILED: ${error.message}", error)
            SentryReporter.captureException(error, "AuthRepositoryImpl")
        }
        result.onSuccess { response ->
            Log.d(TAG, "loginWithTelegram() SUCCESS")
        }
        // Result.map does not catch exceptions. If saving throws here, the exception escapes this
        // method instead of becoming a failed Result.
        return result.map { response ->
            Log.d(TAG, "loginWithTelegram() saving tokens, user=${response.user.username}")
            TokenPersistence.save(response, secureStorage, authServiceProvider)
            secureStorage.saveLoginProvider("telegram")
            registerPushTokenAfterLogin()
            response.user.toDomain()
        }
    }

    // ─── Google ───

    override suspend fun loginWithGoogle(data: Intent, force: Boolean): Result<User> {
        // Follows the same rethrow-cancellation, report, then save-on-success sequence as
        // loginWithTelegram, with the provider recorded as "google".
        Log.d(TAG, "loginWithGoogle() force=$force")
        val result = withLoginApiAccess("login_google") {
            googleAuth.handleResult(data, force)
        }
        result.onFailure { error ->
            if (error is kotlinx.coroutines.CancellationException) throw error
            SentryLogcatAdapter.e(TAG, "loginWithGoogle() FAILED: ${error.message}", error)
            SentryReporter.captureException(error, "AuthRepositoryImpl")
        }
        result.onSuccess { response ->
            Log.d(TAG, "loginWithGoogle() SUCCESS")
        }
        // As with Telegram, an exception thrown while saving propagates out rather than being
        // wrapped in the returned Result.
        return result.map { response ->
            Log.d(TAG, "loginWithGoogle() saving tokens, user=${response.user.username}")
            TokenPersistence.save(response, secureStorage, authServiceProvider)
            secureStorage.saveLoginProvider("google")
            registerPushTokenAfterLogin()
            response.user.toDomain()
        }
    }

    // ─── Email ───

    override suspend fun checkEmail(email: String): Result<pro.dradedex.app.data.api.models.EmailCheckResponse> {
        Log.d(TAG, "checkEmail() email=$email")
        // Nothing is stored here. The service's Result is returned as-is, so the caller can pick
        // the next email step from the response.
        return withLoginApiAccess("login_email_check") { emailAuth.checkEmail(email) }
    }

    /**
     * There are three outcomes. A non-null auth response means a direct login with tokens saved. A
     * successful null means the account needs a verification code, so Result.success(null) is
     * returned. A failed Result is passed through with its original exception.
     */
    override suspend fun authenticateWithEmail(email: String, password: String): Result<User?> {
        Log.d(TAG, "authenticateWithEmail() email=$email")
        val result = withLoginApiAccess("login_email_auth") {
            emailAuth.authenticate(email, password)
        }
        if (result.isSuccess) {
            val auth = result.getOrNull()
            if (auth != null) {
                Log.d(TAG, "authenticateWithEmail() direct login SUCCESS")
                TokenPersistence.save(auth, secureStorage, authServiceProvider)
                secureStorage.saveLoginProvider("email")
                registerPushTokenAfterLogin()
                return Result.success(auth.user.toDomain())
            }
            Log.d(TAG, "authenticateWithEmail() needs verification code")
            return Result.success(null) // needs verification
        }
        // Reached only when result is a failure, so exceptionOrNull() returns the failure's
        // exception and the !! does not throw.
        return Result.failure(result.exceptionOrNull()!!)
    }

    /**
     * Mirrors authenticateWithEmail. A successful null means verifyEmailCode must be called next
     * with the code sent to this email.
     */
    override suspend fun registerWithEmail(email: String, password: String): Result<User?> {
        Log.d(TAG, "registerWithEmail() email=$email")
        val result = withLoginApiAccess("login_email_register") {
            emailAuth.register(email, password)
        }
        if (result.isSuccess) {
            val auth = result.getOrNull()
            if (auth != null) {
                Log.d(TAG, "registerWithEmail() direct success with tokens")
                TokenPersistence.save(auth, secureStorage, authServiceProvider)
                secureStorage.saveLoginProvider("email")
                registerPushTokenAfterLogin()
                return Result.success(auth.user.toDomain())
            }
            Log.d(TAG, "registerWithEmail() needs verification code")
            return Result.success(null) // needs verification
        }
        return Result.failure(result.exceptionOrNull()!!)
    }

    /**
     * Completes the null-user path of authenticateWithEmail or registerWithEmail. Success stores
     * the returned tokens exactly like a direct email login.
     */
    override suspend fun verifyEmailCode(email: String, code: String): Result<User> {
        Log.d(TAG, "verifyEmailCode() email=$email")
        val result = withLoginApiAccess("login_email_verify") {
            emailAuth.verifyCode(email, code)
        }
        if (result.isSuccess) {
            val response = result.getOrThrow()
            Log.d(TAG, "verifyEmailCode() SUCCESS")
            TokenPersistence.save(response, secureStorage, authServiceProvider)
            secureStorage.saveLoginProvider("email")
            registerPushTokenAfterLogin()
            return Result.success(response.user.toDomain())
        }
        return Result.failure(result.exceptionOrNull()!!)
    }

    /**
     * Passes through with no logging or storage, because resending a code creates no session.
     */
    override suspend fun resendEmailCode(email: String): Result<Unit> =
        withLoginApiAccess("login_email_resend") { emailAuth.resendCode(email) }

    /**
     * Only starts the reset. Tokens arrive later through confirmResetPassword.
     */
    override suspend fun resetPassword(email: String): Result<Unit> =
        withLoginApiAccess("login_email_reset") { emailAuth.resetPassword(email) }

    /**
     * A confirmed reset signs the user straight in with the tokens in the response, recording
     * "email" as the provider.
     */
    override suspend fun confirmResetPassword(email: String, code: String, newPassword: String): Result<User> {
        Log.d(TAG, "confirmResetPassword() email=$email")
        val result = withLoginApiAccess("login_email_reset_confirm") {
            emailAuth.confirmResetPassword(email, code, newPassword)
        }
        if (result.isSuccess) {
            val response = result.getOrThrow()
            Log.d(TAG, "confirmResetPassword() SUCCESS")
            TokenPersistence.save(response, secureStorage, authServiceProvider)
            secureStorage.saveLoginProvider("email")
            registerPushTokenAfterLogin()
            return Result.success(response.user.toDomain())
        }
        return Result.failure(result.exceptionOrNull()!!)
    }

    // ─── QR ───

    override suspend fun loginWithQr(token: String, force: Boolean): Result<User> {
        // Unlike the other login paths, this one never calls saveLoginProvider, so whatever
        // provider was saved earlier stays in secureStorage. It also writes no log lines.
        val result = withLoginApiAccess("login_qr") {
            qrAuth.verifyQrToken(token, force)
        }
        if (result.isSuccess) {
            val response = result.getOrThrow()
            TokenPersistence.save(response, secureStorage, authServiceProvider)
            registerPushTokenAfterLogin()
            return Result.success(response.user.toDomain())
        }
        return Result.failure(result.exceptionOrNull()!!)
    }

    // ─── Token refresh ───

    override suspend fun refreshToken(): Result<Unit> {
        Log.d(TAG, "refreshToken() → delegating to TokenRefreshCoordinator")
        // Concurrency and the decision whether a refresh is needed belong to the coordinator. This
        // method adds nothing beyond the log line.
        return refreshCoordinator.refreshIfNeeded()
    }

    override suspend fun fetchUser(): Result<User> {
        return runCatching {
            // A successful fetch overwrites the cached user, which also updates the currentUser
            // flow.
            val domainUser = api.getUser().user.toDomain()
            secureStorage.saveUser(domainUser)
            domainUser
        }.recoverCatching { throwable ->
            val isMalformedMissingUserField = throwable !is kotlinx.coroutines.CancellationException &&
                (throwable.message?.contains("Field 'user' is required") == true) &&
                (throwable.message?.contains("UserResponse") == true)

            // The fallback applies only when the message names both the missing 'user' field and
            // UserResponse, as in a message such as "Field 'user' is required for type
            // UserResponse". Network errors, cancellation and any other parse error are rethrown
            // unchanged.
            if (!isMalformedMissingUserField) throw throwable

            // With no cached user, the original error is rethrown. Otherwise the stale cached user
            // is returned as a success and is not saved again.
            val cachedUser = secureStorage.getUser() ?: throw throwable
            SentryLogcatAdapter.w(
                TAG,
                "fetchUser: malformed payload (missing 'user'), fallback to cached user id=${cachedUser.id}",
            )
            cachedUser
        }
    }

    // ─── Logout ───

    override suspend fun logout() {
        Log.i(TAG, "=== logout() BEGIN ===")

        // Record that the user turned the VPN off before tearing anything down.
        Settings.startedByUser = false
        // The intent is set off before any teardown, so anything reading UserIntent sees a
        // deliberate user logout rather than an unexpected VPN drop.
        UserIntent.setOff(UserIntent.Source.USER_LOGOUT, "AuthRepository.logout")
        Settings.vpnSessionAlive = false

        // Close the TUN interface right away.
        BoxService.forceCloseTun("logout")

        // Server-side logout operations run in parallel with a single 3-second budget.
        val refreshToken = secureStorage.getRefreshToken()
        // The device id and refresh token are read before secureStorage.clear(), while they are
        // still available to the server calls below.
        val logoutDeviceId = deviceIdentity.deviceId
        // supervisorScope waits for all launched jobs, and one job failing does not cancel the
        // others. If 3000 ms pass first, the jobs are cancelled and state becomes null. Every job
        // catches its own Exception, so none of them ends logout early.
        val state = withTimeoutOrNull(3000) {
            supervisorScope {
                // Unregister this device's push token
                launch(Dispatchers.IO) {
                    try {
                        pushTokenManager.unregisterCurrentDevice()
                        Log.d(TAG, "FCM token unregistered on logout")
                    } catch (e: Exception) {
                        SentryLogcatAdapter.w(TAG, "FCM token unregister failed: ${e.message}")
                    }
                }

                // Best-effort: revoke the refresh token on the server.
                if (!refreshToken.isNullOrEmpty()) {
                    // Skipped when no refresh token is stored, since there is nothing to revoke.
                    launch(Dispatchers.IO) {
                        try {
                            api.logout(refreshToken = refreshToken, deviceId = logoutDeviceId)
                            Log.d(TAG, "Server-side logout completed (revoke token)")
                        } catch (e: Exception) {
                            SentryLogcatAdapter.w(TAG, "Server-side logout failed: ${e.message}")
                        }
                    }
                }

                // Server-side device revocation; needs the access token, so it runs before clear().
                val udid = logoutDeviceId
                launch(Dispatchers.IO) {
                    // An empty device id skips revocation, but the job is still launched and
                    // finishes at once.
                    if (udid.isNotEmpty()) {
                        try {
                            api.revokeDevice(udid)
                            Log.d(TAG, "Server-side device revocation completed (udid=$udid)")
                        } catch (e: Exception) {
                            SentryLogcatAdapter.w(TAG, "Server-side device revocation failed: ${e.message}")
                        }
                    }
                }
            }
        }
        // A null state means at least one server call was still running at the deadline. Local
        // cleanup goes ahead regardless, so logout never waits more than about three seconds on
        // the network.
        if (state == null) {
            SentryLogcatAdapter.w(TAG, "Parallel logout operations timed out (3s) — proceeding with cleanup")
        }

        // Clear all local data
        secureStorage.clear()
        // Local cleanup follows the server calls because those calls may need the stored tokens.
        // Google sign-out, provider invalidation and support-chat reset are each called once, in
        // this order.
        googleAuth.signOut()
        authServiceProvider.invalidate()
        SupportChatSessionReset.clear()

        // Reset the session-expired flag
        sessionManager.resetSessionExpiredFlag()

        // Notify SessionManager of the logout; the cleanup above is already done
        sessionManager.onSessionExpired("Logged out", skipCleanup = true)

        // The logout completes even if every server call failed, because failures are only logged.
        Log.i(TAG, "=== logout() COMPLETE ===")
    }
}
