package pro.dradedex.app.bg

import android.content.Intent
import android.service.quicksettings.Tile
import io.nekohasekai.sfa.bg.TileService
import io.nekohasekai.sfa.ui.ShortcutActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import pro.dradedex.app.appComponent
import pro.dradedex.app.ui.signUp
import pro.dradedex.app.ui.startStandIn
import pro.dradedex.app.domain.model.VpnError
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.service.ShadowVpnBuilder
import pro.dradedex.app.service.VpnConnectionManager

/** The quick toggle: the Quick Settings tile and the launcher shortcut, each started as the system starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class QuickToggleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = startStandIn()
    /**
     * The device is built before appComponent() and the manager, so the service binding is
     * registered before any client binds.
     */
    private val device = VpnDevice(app)
    private val entry = appComponent()
    private var manager: VpnConnectionManager? = null

    @After
    fun tearDown() {
        // The device is shut down first, while the backend still answers, and the backend closes
        // even if shutdown throws.
        try {
            device.shutDown(manager)
        } finally {
            backend.close()
        }
    }

    /** A user (paying unless [plan] is null), signed in, and the app's connection manager. */
    private fun signedIn(email: String, plan: String? = "basic"): VpnConnectionManager {
        signUp(entry, backend, email, plan)
        return entry.vpnConnectionManager().also { manager = it }
    }

    /** A tap on the tile connects, the next disconnects, and the tile shows each state. */
    @Test
    fun theTileTogglesTheVpnAndShowsItsState() {
        val manager = signedIn("tile@mail.test")
        val tile = Robolectric.buildService(TileService::class.java).create().get()
        // The tile is started as the system starts it when the panel opens, and it binds its
        // client here.
        tile.onStartListening()
        device.bound()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        tile.onClick()
        // The tile lags the state, so the wait also covers its subtitle leaving "Connecting…".
        device.drive { manager.vpnState.value is VpnState.Connected && tile.qsTile.subtitle != "Connecting…" }
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertEquals((manager.vpnState.value as VpnState.Connected).server?.name, tile.qsTile.subtitle)

        tile.onClick()
        device.drive { manager.vpnState.value is VpnState.Disconnected && tile.qsTile.subtitle == "Tap to connect" }
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onStopListening()
    }

    /** The pinned shortcut's Intent connects the first time and disconnects the next. */
    @Test
    fun theShortcutTogglesTheVpn() {
        val manager = signedIn("shortcut@mail.test")
        device.bound()

        // Each create() is a fresh launch of the shortcut, which toggles from whatever state the
        // VPN is in.
        Robolectric.buildActivity(ShortcutActivity::class.java, Intent(Intent.ACTION_MAIN)).create()
        device.drive { manager.vpnState.value is VpnState.Connected }

        Robolectric.buildActivity(ShortcutActivity::class.java, Intent(Intent.ACTION_MAIN)).create()
        device.drive { manager.vpnState.value is VpnState.Disconnected }
    }

    /** An unpaid account's shortcut connect is refused, and its toast gives the reason that Home shows. */
    @Test
    fun theShortcutsFailedConnectToastsTheReason() {
        // With no plan, no invoice is paid, so the backend refuses the connect.
        val manager = signedIn("unpaid-shortcut@mail.test", plan = null)
        device.bound()

        Robolectric.buildActivity(ShortcutActivity::class.java, Intent(Intent.ACTION_MAIN)).create()
        // The toast and the Error state can arrive in either order, so the wait covers both.
        device.drive { ShadowToast.getTextOfLatestToast() != null && manager.vpnState.value is VpnState.Error }
        assertTrue((manager.vpnState.value as VpnState.Error).error is VpnError.SubscriptionExpired)
        assertEquals("Connection failed: Subscription expired.", ShadowToast.getTextOfLatestToast())
    }
}
