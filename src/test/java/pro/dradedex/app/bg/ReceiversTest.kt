package pro.dradedex.app.bg

import android.content.Intent
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import io.nekohasekai.sfa.database.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.dradedex.app.bg.BackgroundJobs.await

/** The receivers, each reached by the broadcast its host sends. */
@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app = RuntimeEnvironment.getApplication()
    private val shadowApp = shadowOf(app)

    @Before
    fun setUp() {
        // Set up before any broadcast, so the receivers enqueue into this WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /** Settings outlive the test's application: leave the VPN off for the next one. */
    @After
    fun tearDown() {
        Settings.vpnIntendedOn = false
        Settings.vpnSessionAlive = false
    }

    /**
     * The close request is seen as a broadcast of this action, not as the service stopping.
     */
    private fun closeRequested() = shadowApp.broadcastIntents.any { it.action == "io.nekohasekai.sfa.SERVICE_CLOSE" }

    /** Boot never starts the VPN: it only clears startedByUser, and the user's intent stays as it was. */
    @Test
    fun bootStartsNothing() {
        Settings.startedByUser = true
        Settings.vpnIntendedOn = true
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Broadcasts are delivered on the main looper, so the looper runs until the receiver has
        // acted.
        await { !Settings.startedByUser }
        assertTrue(Settings.vpnIntendedOn)
        // null means the receiver started no service.
        assertNull(shadowApp.nextStartedService)
    }

    /** An app update stops the VPN that ran before it and does not reconnect. */
    @Test
    fun packageReplacedStopsTheVpn() {
        Settings.startedByUser = true
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        await { closeRequested() }
        assertFalse(Settings.startedByUser)
        assertNull(shadowApp.nextStartedService)
    }

    /** Unlocking the screen schedules the reconnect check (and its watchdog) only while the user wants the VPN on. */
    @Test
    fun unlockSchedulesTheReconnectCheckWhileTheVpnIsWanted() {
        val work = WorkManager.getInstance(app)
        Settings.vpnIntendedOn = false
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        await { true }
        assertTrue(work.getWorkInfosForUniqueWork(VpnReconnectWorker.WORK_NAME).get().isEmpty())

        Settings.vpnIntendedOn = true
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        await { work.getWorkInfosForUniqueWork(VpnReconnectWorker.WORK_NAME).get().isNotEmpty() }
        // The watchdog is a second unique work: it is enqueued, not run.
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("vpn_reconnect_watchdog").get().single().state)
    }
}
