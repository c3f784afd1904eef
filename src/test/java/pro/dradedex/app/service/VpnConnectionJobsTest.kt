/*
 * Drives the VPN connection flow end to end under Robolectric. Each test signs a new account in
 * against the local ApiServer and gets VpnConnectionManager through ServiceEntryPoint. It then
 * pumps the main looper and hands every started-service intent to the one built VPNService until
 * the manager's vpnState reaches the wanted state. The test thus plays the system's part in
 * binding and starting the service, and ShadowVpnBuilder lets the service establish a descriptor.
 * tearDown disconnects the recorded manager, destroys the service and closes the server, in that
 * order. The last two tests check LibboxSecureTokenStore and ConnectionLogger on their own.
 */
package pro.dradedex.app.service

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import dagger.hilt.android.EntryPointAccessors
import io.nekohasekai.sfa.bg.VPNService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import pro.dradedex.app.di.ServiceEntryPoint
import pro.dradedex.app.domain.model.ConnectionStep
import pro.dradedex.app.domain.model.LogLevel
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.SessionResult
import pro.dradedex.app.domain.model.VpnError
import pro.dradedex.app.domain.model.VpnState
import stubs.apiserver.ApiServer
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The VPN jobs through the app's own classes as Hilt joins them (VpnConnectionManager from the
 * app's component, the VPN service, the engine stand-in), against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class VpnConnectionJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The port comes from the system property dradedex.stub.port, and the !! fails construction
     * when it is absent; each test instance starts its own server, and tearDown's finally closes
     * it.
     */
    private val backend = ApiServer(port = Integer.getInteger("dradedex.stub.port")!!).start()
    /**
     * Built here but created only in signedIn, whose binder the app gets; drive sends every start
     * intent to this same controller, so one service instance sees the whole session.
     */
    private val vpnService = Robolectric.buildService(VPNService::class.java)
    private val entry = EntryPointAccessors.fromApplication(app, ServiceEntryPoint::class.java)

    /**
     * Set only by signedIn, so tests that never sign in leave it null and tearDown skips the
     * disconnect.
     */
    private var manager: VpnConnectionManager? = null

    @After
    fun tearDown() {
        // The engine outlives the test's application: the user turns the VPN off before the next test.
        try {
            // drive waits up to 30 s for Disconnected and throws on timeout; the finally still
            // closes the server in that case.
            manager?.let { m -> drive(m, { m.disconnect() }) { it is VpnState.Disconnected } }
            // Twenty rounds of idle plus a 10 ms sleep let work posted during the disconnect run
            // before the service is destroyed.
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
            vpnService.destroy()
        } finally {
            backend.close()
        }
    }

    /** Signs in as a new email account (paid when [paid]) and returns the manager with the account's servers. */
    private fun signedIn(email: String, paid: Boolean): Pair<VpnConnectionManager, List<Server>> {
        AndroidKeyStoreStandIn.install()
        // A null prepare result makes VpnService.prepare report that consent is already given, so
        // connecting needs no permission activity.
        ShadowVpnService.setPrepareResult(null)
        // The device binds the VPN service that the manager follows; the test plays the system.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VPNService::class.java), vpnService.create().get().onBind(Intent()),
        )
        // Register, then verify with the code the server recorded for this address; getOrThrow
        // fails the test at the first step that fails.
        runBlocking {
            entry.authRepository().registerWithEmail(email, "Passw0rdOK").getOrThrow()
            entry.authRepository().verifyEmailCode(email, backend.backend.lastMail(email)!!).getOrThrow()
        }
        // Paid accounts get a "basic" invoice marked paid by its payment_id; unpaid ones keep no
        // usable subscription, which the SubscriptionExpired test depends on.
        if (paid) {
            val user = backend.backend.userByEmail(email)!!
            backend.backend.markPaid(backend.backend.createInvoice(user, mapOf("plan_code" to "basic"))["payment_id"] as Long)
        }
        // The list is fetched after sign-in and payment, and the tests pick servers from it by
        // index.
        val servers = runBlocking { entry.serverRepository().refreshServers().getOrThrow() }
        // Stored in the field at once so tearDown can disconnect it even if a later step throws.
        val manager = entry.vpnConnectionManager().also { manager = it }
        shadowOf(Looper.getMainLooper()).idle()
        // Each read of nextStartedService removes one queued intent; draining them here means
        // drive only forwards starts caused by its own action.
        while (shadowOf(app).nextStartedService != null) Unit // the bind, not a start
        return manager to servers
    }

    /** Runs [action] and the device (main looper, starts of the VPN service) until [done] holds. */
    private fun drive(manager: VpnConnectionManager, action: suspend () -> Unit, done: (VpnState) -> Boolean) {
        // The action runs on IO so this thread stays free to pump the main looper; being in
        // GlobalScope, the job is not cancelled when drive returns or times out.
        GlobalScope.launch(Dispatchers.IO) { action() }
        val end = System.currentTimeMillis() + 30_000
        while (!done(manager.vpnState.value)) {
            // Fails after 30 s of wall time, naming the last state seen.
            check(System.currentTimeMillis() < end) { "timed out in ${manager.vpnState.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            // Each start the app issued is delivered as onStartCommand with flags 0 and startId 1.
            shadowOf(app).nextStartedService?.let { vpnService.withIntent(it).startCommand(0, 1) }
            Thread.sleep(20)
        }
    }

    /**
     * Stops on Error as well as Connected, so the unpaid test also returns; callers cast the final
     * state to the one they expect.
     */
    private fun connected(manager: VpnConnectionManager, server: Server) =
        drive(manager, { manager.connect(server) }) { it is VpnState.Connected || it is VpnState.Error }

    @Test
    fun connectReachesConnectedWithTheConnectionLogFilled() {
        val (manager, servers) = signedIn("connect@example.com", paid = true)
        connected(manager, servers.first())
        // The cast throws if the attempt ended in Error instead.
        assertEquals(servers.first(), (manager.vpnState.value as VpnState.Connected).server)
        val log = manager.currentConnectionLog.value!!
        assertEquals(SessionResult.SUCCESS, log.getSessionResult())
        assertTrue(log.entries.any { it.level == LogLevel.SUCCESS && it.step == ConnectionStep.CONNECTED })
    }

    @Test
    fun disconnectReachesDisconnected() {
        val (manager, servers) = signedIn("disconnect@example.com", paid = true)
        connected(manager, servers.first())
        drive(manager, { manager.disconnect() }) { it is VpnState.Disconnected }
        assertTrue(manager.vpnState.value is VpnState.Disconnected)
    }

    @Test
    fun switchingReconnectsToTheChosenServer() {
        val (manager, servers) = signedIn("switch@example.com", paid = true)
        connected(manager, servers[0])
        val chosen = servers[1]
        // Ends only when Connected names the chosen server; still being Connected to servers[0]
        // keeps the loop running.
        drive(manager, { manager.requestSwitchServer(chosen) }) { (it as? VpnState.Connected)?.server == chosen }
        assertEquals(chosen, manager.currentServer.value)
    }

    @Test
    fun accountWithoutUsableSubscriptionEndsInSubscriptionExpired() {
        val (manager, servers) = signedIn("unpaid@example.com", paid = false)
        // connected returns here on Error, which the cast below then requires.
        connected(manager, servers.first())
        assertTrue((manager.vpnState.value as VpnState.Error).error is VpnError.SubscriptionExpired)
    }

    @Test
    fun theEnginesTokenExpiryIsKeptInSecondsThroughTheStore() {
        AndroidKeyStoreStandIn.install()
        val storage = entry.secureStorage()
        val store = LibboxSecureTokenStore(storage)
        // The JSON given to the store carries expires_at in seconds.
        store.saveSecureData("dradedex_tokens", """{"access_token":"a","refresh_token":"r","expires_at":1900000000}""")
        // Storage keeps milliseconds: 1900000000 s times 1000 is 1900000000000 ms.
        assertEquals(1_900_000_000_000L, storage.getTokenExpiresAt())
        // Loading converts back to seconds, so a whole-second value round-trips unchanged.
        assertEquals(1_900_000_000L, JSONObject(store.loadSecureData("dradedex_tokens")!!).getLong("expires_at"))
    }

    @Test
    fun anUnrecoverableEndReplacesAnEarlierTransientDropInTheSessionLog() {
        // Built directly, with no component and no manager.
        val logger = ConnectionLogger()
        logger.startNewSession("de-1")
        logger.endSession(null)
        logger.endSession(VpnError.SystemAborted, recoveryContinues = true)
        logger.endSession(VpnError.VpnServiceError("tunnel closed"))
        // A success, then a drop with recovery continuing, then an error without it: the last one
        // decides, giving FAILED.
        assertEquals(SessionResult.FAILED, logger.currentLog.value!!.getSessionResult())
    }
}
