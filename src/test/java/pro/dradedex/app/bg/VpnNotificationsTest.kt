package pro.dradedex.app.bg

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pro.dradedex.app.appComponent
import pro.dradedex.app.appViewModel
import pro.dradedex.app.ui.settings.SettingsViewModel
import pro.dradedex.app.ui.signUp
import pro.dradedex.app.ui.startStandIn
import pro.dradedex.app.domain.model.ConnectionStep
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.service.ShadowVpnBuilder
import pro.dradedex.app.service.VpnConnectionManager

/** The VPN service's notification as the connection goes through its states. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class VpnNotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = startStandIn()
    private val device = VpnDevice(app)
    private val entry = appComponent()
    private var manager: VpnConnectionManager? = null
    /**
     * The shadow lets the test read what the service posts.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun tearDown() {
        try {
            device.shutDown(manager)
        } finally {
            backend.close()
        }
    }

    /** Every text the VPN notification has shown, in order. */
    private val shown = mutableListOf<String>()

    /**
     * On each drive round, the text of notification id 1 is recorded only when it differs from the
     * last one, so shown holds distinct consecutive texts. A text replaced within one round can be
     * missed.
     */
    private fun watch(done: () -> Boolean) = device.drive {
        notifications.getNotification(1)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
            ?.let { if (shown.lastOrNull() != it) shown += it }
        done()
    }

    private val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    /**
     * Each read copies the list, so calling the callbacks can't disturb the iteration when one
     * registers another.
     */
    private val callbacks get() = shadowOf(connectivity).networkCallbacks.toList()

    /** A signed-in, paying user and the first of their servers, with the VPN service bound. */
    private fun user(email: String): Pair<VpnConnectionManager, Server> {
        signUp(entry, backend, email, plan = "basic")
        // Servers are loaded before the manager is built; the test uses the first one.
        val server = runBlocking { entry.serverRepository().refreshServers().getOrThrow() }.first()
        val manager = entry.vpnConnectionManager().also { manager = it }
        device.bound()
        return manager to server
    }

    /**
     * While the tunnel starts the notification says so; once connected, it names the server; the
     * user's disconnect takes it away.
     */
    @Test
    fun theNotificationFollowsTheConnection() {
        val (manager, server) = user("notify@mail.test")

        // connect runs off the main thread; watch keeps the main looper and the service's starts
        // going.
        GlobalScope.launch(Dispatchers.IO) { manager.connect(server) }
        watch { manager.vpnState.value is VpnState.Connected && shown.last() == "Connected to ${server.name}" }
        assertEquals("Starting…", shown.first())

        GlobalScope.launch(Dispatchers.IO) { manager.disconnect() }
        device.drive { manager.vpnState.value is VpnState.Disconnected && notifications.getNotification(1) == null }
    }

    /** The device's network goes while connected: the notification says so until it is back. */
    @Test
    fun aNetworkLostWhileConnectedShowsReconnecting() {
        val (manager, server) = user("lost@mail.test")
        val network = connectivity.activeNetwork!!
        GlobalScope.launch(Dispatchers.IO) { manager.connect(server) }
        watch { manager.vpnState.value is VpnState.Connected && shown.last() == "Connected to ${server.name}" }
        val before = callbacks.size
        watch { callbacks.size > before } // the connection follows the network now

        val watching = callbacks.size
        // The shadow sends no network events itself, so every registered callback is told
        // directly.
        callbacks.forEach { it.onLost(network) }
        watch { shown.last() == "Reconnecting…" && callbacks.size > watching } // and waits for it
        callbacks.forEach { it.onAvailable(network) }
        watch { manager.vpnState.value is VpnState.Connected && shown.last() == "Connected to ${server.name}" }
    }

    /** The load balancer can't be reached on the first connect: the notification shows the pause. */
    @Test
    fun aConnectWithoutNetworkShowsPaused() {
        val (manager, server) = user("paused@mail.test")
        appViewModel<SettingsViewModel>().setProtocol("hysteria2-lb") // one protocol, no sibling to wait for
        GlobalScope.launch(Dispatchers.IO) { manager.connect(server) }
        // The service isn't handed its start until the backend is gone, so the engine can't reach it first.
        BackgroundJobs.await { (manager.vpnState.value as? VpnState.Connecting)?.progress?.step == ConnectionStep.STARTING_VPN }
        // From here on the backend doesn't answer.
        backend.close()
        watch { "Paused: no network" in shown }
    }
}
