package pro.dradedex.app.bg

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import dagger.hilt.android.EntryPointAccessors
import io.nekohasekai.sfa.bg.VPNService
import io.nekohasekai.sfa.database.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import pro.dradedex.app.di.ServiceEntryPoint
import pro.dradedex.app.domain.model.User
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.service.VpnConnectionManager
import stubs.apiserver.ApiServer
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * What the background jobs find when their hosts start them: the app's singletons through
 * [ServiceEntryPoint] (the app's own Hilt component, its encrypted preferences in the key store
 * stand-in) and the backend stand-in on the loopback port that the surefire settings name.
 */
object BackgroundJobs {
    const val PASSWORD = "secret-pw-1"

    /**
     * Integer.getInteger gives null when the property isn't set, and !! then stops the run at
     * once.
     */
    fun startBackend(): ApiServer = ApiServer(port = Integer.getInteger("dradedex.stub.port")!!).start()

    fun entryPoint(context: Context): ServiceEntryPoint {
        // The key store goes in before the component is reached, since its singletons keep
        // encrypted preferences.
        AndroidKeyStoreStandIn.install()
        return EntryPointAccessors.fromApplication(context, ServiceEntryPoint::class.java)
    }

    /** Registers [email] on the backend and signs in through the app with the mailed code. */
    suspend fun signUp(entry: ServiceEntryPoint, backend: ApiServer, email: String): User {
        val auth = entry.authRepository()
        // getOrThrow turns a failed Result into an exception, so the test fails at the step that
        // failed.
        auth.registerWithEmail(email, PASSWORD).getOrThrow()
        return auth.verifyEmailCode(email, backend.backend.lastMail(email)!!).getOrThrow()
    }

    /** The user pays a month of [plan]: an invoice that the payment provider (the test) marks paid. */
    fun pay(backend: ApiServer, userId: String, plan: String = "basic") {
        val user = backend.backend.user(userId)
        val invoice = backend.backend.createInvoice(user, mapOf("plan_code" to plan))
        // The invoice map must hold payment_id as a Long; any other type throws here.
        backend.backend.markPaid(invoice.getValue("payment_id") as Long)
    }

    /** Runs the main looper until [done] holds, for at most [timeoutMs]. */
    fun await(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idle() drains everything queued each round. That suits these jobs, but it would
            // never return with an endless animation on the looper.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}

/**
 * The device's side of the VPN (a test class using it runs with ShadowVpnBuilder): the VPN
 * service, bound for the app's clients as the system binds it, so make this before the connection
 * manager is built. [drive] plays the system: it runs the main looper and hands the service its starts.
 */
class VpnDevice(private val app: Application) {
    /**
     * This only makes the controller; the service is created once, in init.
     */
    val service = Robolectric.buildService(VPNService::class.java)

    init {
        // prepare() returning null means the VPN permission is already granted, so no consent
        // screen is asked for.
        ShadowVpnService.setPrepareResult(null)
        // Binding to VPNService now returns this service's binder. That is why the device must
        // exist before any client binds.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VPNService::class.java), service.create().get().onBind(Intent()),
        )
    }

    /** The app's clients bound the service (Robolectric lists a bind among the starts): runs the looper and drops those. */
    fun bound() {
        shadowOf(Looper.getMainLooper()).idle()
        // Each nextStartedService call removes one entry, so this loops until the list is empty
        // and drive never replays a bind as a start.
        while (shadowOf(app).nextStartedService != null) Unit
    }

    /** Runs the device until [done] holds, for at most [timeoutMs]. */
    fun drive(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // Each round hands the service at most one start.
            shadowOf(app).nextStartedService?.let { service.withIntent(it).startCommand(0, 1) }
            Thread.sleep(20)
        }
    }

    /**
     * The engine outlives the test's application: the user turns the VPN off through [manager]
     * (when the test built one), the service goes, and the VPN settings are left off.
     */
    fun shutDown(manager: VpnConnectionManager?) {
        try {
            manager?.let { m ->
                GlobalScope.launch(Dispatchers.IO) { m.disconnect() }
                drive { m.vpnState.value is VpnState.Disconnected }
            }
            // Twenty rounds, at least 200 ms in all, let work posted by the disconnect run before
            // the service is destroyed.
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
            service.destroy()
        } finally {
            // This is in finally so the settings are reset even when the shutdown throws.
            Settings.vpnIntendedOn = false
            Settings.startedByUser = false
            Settings.vpnSessionAlive = false
            Settings.vpnExitedWithError = false
        }
    }
}
