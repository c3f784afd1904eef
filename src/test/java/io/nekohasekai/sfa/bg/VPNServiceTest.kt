/*
 * Starts VPNService through its Intent under Robolectric, after a full sign-up on a server started
 * by startStandIn: registration, the mailed verification code, a paid basic monthly invoice,
 * credentials for the first listed server, and a generated profile. A callback registered on the
 * service's binder appends each status and alert to lists that the tests poll with awaitMain. The
 * tests differ only in whether the saved discovery key id is overwritten before the service
 * starts. JUnit builds a fresh instance for each test, so each test gets its own server and lists,
 * and tearDown clears the intended-on flag and closes the server.
 */
package io.nekohasekai.sfa.bg

import android.content.Intent
import androidx.work.testing.WorkManagerTestInitHelper
import dagger.hilt.android.EntryPointAccessors
import io.nekohasekai.sfa.Application
import io.nekohasekai.sfa.constant.Alert
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.Settings
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import pro.dradedex.app.PASSWORD
import pro.dradedex.app.service.ShadowVpnBuilder
import pro.dradedex.app.data.api.models.CreateInvoiceRequest
import pro.dradedex.app.di.ServiceEntryPoint
import pro.dradedex.app.ui.awaitMain
import pro.dradedex.app.ui.startStandIn
import stubs.keystore.AndroidKeyStoreStandIn

/** The VPN service started by its Intent, on a profile that ProfileBridge generates for the signed-in user. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowVpnBuilder::class])
class VPNServiceTest {
    private val app = RuntimeEnvironment.getApplication().also { WorkManagerTestInitHelper.initializeTestWorkManager(it) }
    private val server = startStandIn()
    /**
     * Fields initialise in declaration order, so the key store install here runs before this entry
     * point and the startup entry point below are fetched.
     */
    private val entry = AndroidKeyStoreStandIn.install().let { EntryPointAccessors.fromApplication(app, ServiceEntryPoint::class.java) }
    private val startup = EntryPointAccessors.fromApplication(app, Application.StartupEntryPoint::class.java)
    /**
     * Copy-on-write lists let the awaitMain conditions iterate them while the callbacks append.
     */
    private val statuses = CopyOnWriteArrayList<Status>()
    private val alerts = CopyOnWriteArrayList<Pair<Alert, String?>>()

    @After
    fun tearDown() {
        // signInAndGenerateProfile sets this flag, so clearing it keeps it from being on when a
        // later test begins.
        Settings.vpnIntendedOn = false
        server.close()
    }

    /** Signs in through the app's auth repository, pays a plan, and generates the profile. */
    private fun signInAndGenerateProfile() = runBlocking {
        // The nanoTime suffix gives each call a new address, so registration does not meet an
        // existing account.
        val email = "vpn-${System.nanoTime()}@example.com"
        entry.authRepository().registerWithEmail(email, PASSWORD).getOrThrow()
        // The code comes from the last mail the backend holds for this address; the !! fails the
        // test if no mail was sent.
        entry.authRepository().verifyEmailCode(email, server.backend.lastMail(email)!!).getOrThrow()
        val invoice = startup.dradeDexApi().createInvoice(CreateInvoiceRequest("card", "basic", "monthly"))
        server.backend.markPaid(invoice.paymentId)
        // Takes the first server of the refreshed list; first() throws if the list is empty.
        val target = entry.serverRepository().refreshServers().getOrThrow().first()
        val credentials = entry.vpnCredentialManager().fetchCredentials(target.id).getOrThrow().credentials
        startup.profileBridge().createOrUpdateProfile(target, credentials)
        Settings.vpnIntendedOn = true
    }

    private fun startService(): VPNService {
        // The user has granted the app the VPN permission.
        ShadowVpnService.setPrepareResult(null)
        val controller = Robolectric.buildService(VPNService::class.java, Intent(app, VPNService::class.java)).create()
        (controller.get().onBind(Intent()) as ServiceBinder).registerCallback(object : ServiceBinder.Callback {
            override fun onServiceStatusChanged(status: Status) { statuses += status }
            // The alert type arrives as an Int and is used as an index into Alert.values().
            override fun onServiceAlert(type: Int, message: String?) { alerts += Alert.values()[type] to message }
        })
        // The callback is registered before this start command, so the Starting status is recorded
        // too.
        controller.startCommand(0, 1)
        return controller.get()
    }

    @Test
    fun startsOnTheGeneratedProfileAndStopsOnServiceClose() {
        signInAndGenerateProfile()
        startService()
        // An alert also ends this wait, so a failed start reaches the assertion below instead of
        // running out the 20-second limit.
        awaitMain(20_000) { Status.Started in statuses || alerts.isNotEmpty() }
        assertEquals(listOf<Pair<Alert, String?>>(), alerts)
        // The engine's discovery against the stand-in's load balancer connected it to a backend.
        awaitMain { entry.libboxAuthServiceProvider().getAuthService()?.getConnectedGeo()?.isNotEmpty() == true }
        app.sendBroadcast(Intent("io.nekohasekai.sfa.SERVICE_CLOSE").setPackage(app.packageName))
        awaitMain { statuses.last() == Status.Stopped }
        assertTrue(statuses.containsAll(listOf(Status.Starting, Status.Started, Status.Stopping)))
    }

    @Test
    fun refusesWithoutCredentials() {
        signInAndGenerateProfile()
        // Overwrites the saved discovery key id after the profile is generated; the second
        // assertion below expects the CreateService alert with a re-login message.
        entry.secureStorage().saveDiscoveryKeyId("")
        startService()
        awaitMain { alerts.isNotEmpty() }
        assertEquals(listOf(Alert.CreateService to "VPN credentials not loaded. Please re-login."), alerts)
        assertEquals(Status.Stopped, statuses.last())
    }
}
