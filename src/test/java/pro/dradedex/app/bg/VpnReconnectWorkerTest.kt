package pro.dradedex.app.bg

import android.os.Process
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import io.nekohasekai.sfa.database.Settings
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess
import pro.dradedex.app.appComponent
import pro.dradedex.app.appViewModel
import pro.dradedex.app.ui.signUp
import pro.dradedex.app.ui.startStandIn
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.service.ShadowVpnBuilder
import pro.dradedex.app.service.VpnConnectionManager
import pro.dradedex.app.ui.settings.SettingsViewModel

/** The reconnect worker, run as WorkManager runs it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class VpnReconnectWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = startStandIn()
    private val device = VpnDevice(app)
    private val entry = appComponent()
    private var manager: VpnConnectionManager? = null

    /** Earlier tests' live sessions count as cold-start crashes at each new Application; start with none. */
    @Before
    fun clearCrashRecord() {
        Settings.vpnRecentCrashTimes = ""
    }

    /** Settings outlive the test's application. */
    @After
    fun tearDown() {
        try {
            device.shutDown(manager)
            // The failure window is reset too, so the next test doesn't start inside this one's.
            Settings.vpnReconnectFailureCount = 0
            Settings.vpnReconnectFailureWindowStartedAt = 0L
            Settings.vpnExpectedForceResetKill = false
            Settings.vpnExpectedKillReason = ""
        } finally {
            backend.close()
        }
    }

    /** A user who turned the VPN off keeps it off: the worker neither connects nor starts the service. */
    @Test
    fun leavesTheVpnOffWhenTheUserTurnedItOff() = runBlocking {
        signUp(entry, backend, "off@mail.test")
        Settings.vpnIntendedOn = false
        Settings.vpnExitedWithError = true

        // doWork is called directly because this path starts nothing, so no looper has to run.
        val result = TestListenableWorkerBuilder<VpnReconnectWorker>(app).build().doWork()

        assertEquals(ListenableWorker.Result.success(), result)
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(Settings.vpnIntendedOn)
        // The error marker is cleared only on the way to a reconnect.
        assertEquals(true, Settings.vpnExitedWithError)
    }

    /** The user wants the VPN on and the tunnel is down (it exited with an error): the worker reconnects it. */
    @Test
    fun reconnectsWhileTheUserWantsTheVpnOn() {
        signUp(entry, backend, "on@mail.test", plan = "basic")
        Settings.vpnIntendedOn = true
        Settings.vpnExitedWithError = true
        val manager = entry.vpnConnectionManager().also { manager = it }
        device.bound()

        // startWork returns a future, so drive can run the looper and hand over the service's
        // starts until the work is done.
        val run = TestListenableWorkerBuilder<VpnReconnectWorker>(app).build().startWork()
        device.drive { run.isDone }

        assertEquals(ListenableWorker.Result.success(), run.get())
        assertTrue(manager.vpnState.value is VpnState.Connected)
        assertTrue(Settings.vpnIntendedOn && !Settings.vpnExitedWithError)
    }

    /**
     * Two background reconnects already failed in this window; this one fails too (the load
     * balancer is unreachable), so the third failure reaches VpnForceResetReceiver: it stops the
     * VPN, keeps the user's intent, marks the kill as expected (so the next cold start
     * reconnects) and kills the process.
     */
    @Test
    fun theThirdFailedReconnectForcesAResetThatKeepsTheIntent() {
        signUp(entry, backend, "fail@mail.test")
        // Servers are loaded while the backend is up; closing it afterwards makes the reconnect
        // fail.
        runBlocking { entry.serverRepository().refreshServers().getOrThrow() }
        backend.close()
        appViewModel<SettingsViewModel>().setProtocol("hysteria2-lb") // one protocol, no sibling to wait for
        Settings.vpnIntendedOn = true
        Settings.vpnReconnectFailureCount = 2
        // A count of 2, in a window starting now, makes this run's failure the third within the
        // window.
        Settings.vpnReconnectFailureWindowStartedAt = System.currentTimeMillis()
        // Cleared first, so wasKilled reflects this run only.
        ShadowProcess.clearKilledProcesses()
        manager = entry.vpnConnectionManager()
        device.bound()

        val run = TestListenableWorkerBuilder<VpnReconnectWorker>(app).build().startWork()
        // The wait covers both the worker's result and the process kill.
        device.drive { run.isDone && ShadowProcess.wasKilled(Process.myPid()) }

        assertEquals(ListenableWorker.Result.success(), run.get())
        assertTrue(Settings.vpnExpectedForceResetKill)
        assertEquals("reconnect_worker", Settings.vpnExpectedKillReason)
        assertTrue(Settings.vpnIntendedOn)
        assertEquals(0, Settings.vpnReconnectFailureCount)
    }
}
