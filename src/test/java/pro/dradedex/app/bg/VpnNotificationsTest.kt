package pro.dradedex.app.bg

import android.app.Notification
import android.app.NotificationManager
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
import pro.dradedex.app.ui.signUp
import pro.dradedex.app.ui.startStandIn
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

    private fun watch(done: () -> Boolean) = device.drive {
        notifications.getNotification(1)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
            ?.let { if (shown.lastOrNull() != it) shown += it }
        done()
    }

    /**
     * While the tunnel starts the notification says so; once connected, it names the server; the
     * user's disconnect takes it away.
     */
    @Test
    fun theNotificationFollowsTheConnection() {
        signUp(entry, backend, "notify@mail.test", plan = "basic")
        val server = runBlocking { entry.serverRepository().refreshServers().getOrThrow() }.first()
        val manager = entry.vpnConnectionManager().also { manager = it }
        device.bound()

        GlobalScope.launch(Dispatchers.IO) { manager.connect(server) }
        watch { manager.vpnState.value is VpnState.Connected && shown.last() == "Connected to ${server.name}" }
        assertEquals("Starting…", shown.first())

        GlobalScope.launch(Dispatchers.IO) { manager.disconnect() }
        device.drive { manager.vpnState.value is VpnState.Disconnected && notifications.getNotification(1) == null }
    }
}
