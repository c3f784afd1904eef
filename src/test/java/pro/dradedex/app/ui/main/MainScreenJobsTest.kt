package pro.dradedex.app.ui.main

import android.app.Activity
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import io.nekohasekai.sfa.BuildConfig
import io.nekohasekai.sfa.bg.TileService
import io.nekohasekai.sfa.bg.VPNService
import io.nekohasekai.sfa.database.Settings
import java.time.Duration
import java.util.concurrent.Executor
import java.util.function.Consumer
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import pro.dradedex.app.api.ForegroundApiGate
import pro.dradedex.app.appComponent
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.service.ShadowVpnBuilder
import pro.dradedex.app.ui.home.HomeViewModel
import pro.dradedex.app.ui.servers.ServersViewModel
import pro.dradedex.app.ui.signUp
import pro.dradedex.app.ui.startStandIn
import stubs.apiserver.Device
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * MainActivity's screens with a paid account, through the app's own component (the real
 * Application, the ViewModels from the activity's Hilt factory), the VPN service with the engine
 * stand-in and the backend stand-in.
 */
@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, MainScreenJobsTest.ShadowTileRequests::class])
class MainScreenJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * install() runs before startStandIn(), so the keystore is in place before the server and the
     * component built next.
     */
    private val server = AndroidKeyStoreStandIn.install().let { startStandIn() }
    private val entry = appComponent()
    /**
     * One controller for the whole test: the bound binder and every start from drive reach this
     * same service.
     */
    private val vpnService = Robolectric.buildService(VPNService::class.java)
    /**
     * Collects every Compose root as it is created, so nodes() can read the screens and dialogs
     * without a compose test rule.
     */
    private val roots = mutableListOf<ViewRootForTest>().also { r -> ViewRootForTest.onViewCreatedCallback = { r += it } }
    private val screens = mutableListOf<ActivityController<MainActivity>>()

    init {
        // Frames come only as the test moves the clock (as drive and step do, at about the real
        // pace): the screens' endless animations would otherwise move it on their own.
        ShadowChoreographer.setPaused(true)
    }

    /** The system's "add tile" requests (StatusBarManager.requestAddTileService) that the app made. */
    @Implements(StatusBarManager::class)
    class ShadowTileRequests {
        @Implementation
        protected fun requestAddTileService(tile: ComponentName, label: CharSequence, icon: Icon, executor: Executor, result: Consumer<Int>) {
            // Only records the request. result is never called, so the app gets no answer.
            requested += tile
        }

        companion object {
            /**
             * Lives in the companion and outlasts each test, so tearDown clears it.
             */
            val requested = mutableListOf<ComponentName>()
        }
    }

    @After
    fun tearDown() {
        try {
            // Screens the test left open are closed first, so their refreshes stop before the gate
            // is drained.
            screens.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
            // The API gate is process-wide: the closed screens' refreshes leave it before the next test.
            val gate = GlobalScope.launch(Dispatchers.IO) { ForegroundApiGate.withExclusiveAccess("test") {} }
            // Driven rather than joined, because holders of the gate may need the main looper to
            // run before they let go.
            drive { gate.isCompleted }
            val vcm = entry.vpnConnectionManager()
            // Only a tunnel that is not already Disconnected needs a disconnect, and drive lets
            // its stop finish before the service is destroyed.
            if (vcm.vpnState.value !is VpnState.Disconnected) {
                runBlocking { vcm.disconnect() }
                drive { vcm.vpnState.value is VpnState.Disconnected }
            }
            vpnService.destroy()
        } finally {
            // In finally, so a failing step above still resets what outlives this instance: the
            // view callback, the tile list and the Settings flags.
            server.close()
            ViewRootForTest.onViewCreatedCallback = null
            ShadowTileRequests.requested.clear()
            Settings.vpnIntendedOn = false
            Settings.qsTilePrompted = false
            Settings.alwaysOnEduDismissedVersion = ""
        }
    }

    /** Signs up an account ([plan] paid, unless null) and binds the VPN service as the device does. */
    private fun signIn(email: String, plan: String? = "basic") {
        // A null prepare result means the VPN grant is already held, so connects ask for no
        // consent.
        ShadowVpnService.setPrepareResult(null)
        // Binding to VPNService yields this controller's binder, the same service that drive hands
        // the starts to.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VPNService::class.java), vpnService.create().get().onBind(Intent()),
        )
        signUp(entry, server, email, plan)
    }

    /** Opens the main screen; it is drawn once a test makes it visible. */
    private fun openMain() = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().also { screens += it }

    /** Runs the main looper and the system's starts of the VPN service until [done] holds. */
    private fun drive(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            // The message names the VPN state reached, showing where a connect stalled.
            check(System.currentTimeMillis() < end) { "timed out in ${entry.vpnConnectionManager().vpnState.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Robolectric only records startService. Each recorded start is passed to the
            // controller so its startCommand runs.
            shadowOf(app).nextStartedService?.let { vpnService.withIntent(it).startCommand(0, 1) }
            Thread.sleep(20)
        }
    }

    private fun connect(home: HomeViewModel) {
        home.toggleConnection()
        drive { home.vpnState.value is VpnState.Connected }
    }

    /** Lets a drawn screen run its frames for 0.64 s. */
    private fun step() = repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /**
     * A node followed by all its descendants, depth first.
     */
    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    /**
     * Only attached roots count: closed dialogs and destroyed screens stay in roots after they
     * detach.
     */
    private fun nodes() = roots.filter { it.view.isAttachedToWindow }.flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }

    private fun SemanticsNode.labels() =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Runs the drawn screen until it shows [label]; fails with what it shows instead. */
    private fun shows(label: String) {
        val end = System.currentTimeMillis() + 10_000
        // Steps frames until the label appears or 10 s of wall time pass. The assert then lists
        // what was shown.
        while (label !in nodes().flatMap { it.labels() } && System.currentTimeMillis() < end) step()
        assertTrue("$label not in ${nodes().flatMap { it.labels() }}", label in nodes().flatMap { it.labels() })
    }

    /** Taps the drawn element that shows [label]. */
    private fun click(label: String) {
        // Takes the first node that has both the label and a click action, since the same text
        // also sits on nodes that are not clickable.
        nodes().first { label in it.labels() && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        step()
    }

    /** Home's power button connects, and a second tap on it disconnects and clears the intent to be on. */
    @Test
    fun powerButtonConnectsThenDisconnects() {
        signIn("power@example.com")
        // The activity's provider gives the same HomeViewModel the screen uses.
        val home = ViewModelProvider(openMain().get())[HomeViewModel::class.java]
        connect(home)
        assertTrue(Settings.vpnIntendedOn)

        home.toggleConnection()
        drive { home.vpnState.value is VpnState.Disconnected }
        assertFalse(Settings.vpnIntendedOn)
    }

    /**
     * VPN permission: Home's power button, without a grant, asks with the Intent that
     * VpnService.prepare gives. The user's denial leaves the VPN off with a toast. Denials quicker
     * than a person answers (a ROM closing the dialog) ask again twice, then a dialog's "Try Again"
     * asks once more; the grant is remembered and the connect goes on.
     */
    @Test
    fun vpnPermissionAskedDeniedRetriedAndGranted() {
        signIn("permission@example.com")
        // Made visible so the screen is drawn and "Connect VPN" can be clicked.
        val activity = openMain().visible().get()
        step()
        val vcm = entry.vpnConnectionManager()
        val consent = Intent("com.android.vpndialogs.ConfirmDialog")
        // A non-null Intent from prepare means consent is needed, and the app must start it for a
        // result.
        ShadowVpnService.setPrepareResult(consent)
        fun answer(result: Int) {
            val asked = shadowOf(activity).nextStartedActivityForResult
            assertEquals(consent.action, asked.intent.action)
            shadowOf(activity).receiveResult(asked.intent, result, null)
        }

        click("Connect VPN")
        // Real time passes before this denial, so it counts as the user's own and is not asked
        // again.
        Thread.sleep(900)
        answer(Activity.RESULT_CANCELED)
        step()
        assertEquals("VPN permission is required to connect", ShadowToast.getTextOfLatestToast())
        // After the user's own denial there is no second ask.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertTrue(vcm.vpnState.value is VpnState.Disconnected)

        click("Connect VPN")
        // Three quick denials: the first two are asked again on their own, and the third brings up
        // the Try Again dialog.
        repeat(3) {
            answer(Activity.RESULT_CANCELED)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        step()
        assertTrue(vcm.vpnState.value is VpnState.Disconnected)
        // Granted from here on, so the connect that follows does not ask again.
        ShadowVpnService.setPrepareResult(null)
        answer(Activity.RESULT_OK)
        drive { vcm.vpnState.value is VpnState.Connected }
        // The grant is kept in the vpn_permission preferences.
        assertTrue(activity.getSharedPreferences("vpn_permission", 0).getBoolean("vpn_permission_granted", false))
    }

    /** A server chosen on the Servers screen while the tunnel is up reconnects there, and Home shows it when it resumes. */
    @Test
    fun serverChosenWhileConnectedReconnectsThere() {
        signIn("switch@example.com")
        val activity = openMain().get()
        val home = ViewModelProvider(activity)[HomeViewModel::class.java]
        connect(home)
        val servers = ViewModelProvider(activity)[ServersViewModel::class.java]
        drive { servers.servers.value.isNotEmpty() }
        val nl = servers.servers.value.first { it.countryCode == "NL" }

        servers.applyServerSelection(nl)
        // Waits until Connected names the new server, so the reconnect has finished and not only
        // the disconnect.
        drive { (home.vpnState.value as? VpnState.Connected)?.server?.id == nl.id }
        // Home takes up the server chosen elsewhere when it resumes.
        home.onAppResumed()
        drive { home.selectedServer.value?.id == nl.id }
    }

    /**
     * The first connection offers, once: the quick settings tile (the system's add-tile request),
     * the battery exemption (a dialog whose button opens the system's request for this package) and
     * the Always-on education (whose button opens the VPN settings). A later connection, in a new
     * main screen, offers none of them again.
     */
    @Test
    fun firstConnectionOffersTileBatteryAndAlwaysOnOnce() {
        signIn("prompts@example.com")
        val main = openMain()
        val activity = main.get()
        val home = ViewModelProvider(activity)[HomeViewModel::class.java]
        connect(home)
        // Waits on the education dialog. The tile and battery checks follow it, so those offers
        // must have come by then.
        drive { activity.showAlwaysOnEducationDialog.value }

        assertEquals(listOf(ComponentName(app, TileService::class.java)), ShadowTileRequests.requested)
        val battery = ShadowAlertDialog.getLatestAlertDialog()
        battery.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        step()
        val exemption = shadowOf(app).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, exemption.action)
        assertEquals("package:${app.packageName}", exemption.dataString)
        assertEquals(BuildConfig.VERSION_NAME, Settings.alwaysOnEduDismissedVersion)
        // Drawn only now, so the education dialog's button can be clicked.
        main.visible()
        step()
        click("Open system VPN settings for Always-on")
        assertEquals(android.provider.Settings.ACTION_VPN_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertFalse(activity.showAlwaysOnEducationDialog.value)
        home.toggleConnection()
        drive { home.vpnState.value is VpnState.Disconnected }
        main.pause().stop().destroy()

        val again = openMain().get()
        connect(ViewModelProvider(again)[HomeViewModel::class.java])
        step()
        // Still one request: the second connection asked for no tile.
        assertEquals(1, ShadowTileRequests.requested.size)
        // The same dialog object is still the latest, so the second connection opened no battery
        // dialog.
        assertEquals(battery, ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(again.showAlwaysOnEducationDialog.value)
    }

    /** Settings' Debug Log row opens the log viewer, which lists the lines that the connection wrote. */
    @Test
    fun debugLogViewerListsTheConnectionsLines() {
        signIn("log@example.com")
        val main = openMain()
        val home = ViewModelProvider(main.get())[HomeViewModel::class.java]
        connect(home)
        // Needs at least three lines. They are read before the screen is drawn, so the viewer must
        // list them afterwards.
        val lines = home.connectionLogEntries.value.take(3).map { it.displayText }.also { assertEquals(3, it.size) }
        main.visible()
        step()
        click("Settings")
        click("Debug Log")
        // containsAll, because the viewer may list more than the three lines taken.
        assertTrue(nodes().flatMap { it.labels() }.containsAll(lines))
    }

    /**
     * A Free account (no catalogue plan matches it) with one other device online: Statistics, its
     * Account usage and Account show that device among the dashboard's limit of one.
     */
    @Test
    fun statisticsUsageAndAccountShowTheOnlineDevicesAndTheirLimit() {
        signIn("free@example.com", plan = null)
        // Added straight into the backend's user record. A set connectedAt makes the tablet count
        // as online.
        server.backend.userByEmail("free@example.com")!!.devices["tablet"] =
            Device("tablet", "Tablet", "android").apply { connectedAt = System.currentTimeMillis(); geo = "nl"; serverId = "nl-1" }
        openMain().visible()
        step()
        click("Statistics")
        // Free allows one device, and the tablet fills it.
        shows("1 / 1 online")
        click("Account usage")
        shows("1 / 1")
        click("Back")
        click("Account")
        shows("1 of 1 active")
    }
}
