package pro.dradedex.app.bg

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import io.nekohasekai.sfa.database.Settings
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The reconnect worker, run as WorkManager runs it. */
@RunWith(RobolectricTestRunner::class)
class VpnReconnectWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = BackgroundJobs.startBackend()
    private val entry = BackgroundJobs.entryPoint(app)

    /** Settings outlive the test's application. */
    @After
    fun tearDown() {
        Settings.vpnExitedWithError = false
        backend.close()
    }

    /** A user who turned the VPN off keeps it off: the worker neither connects nor starts the service. */
    @Test
    fun leavesTheVpnOffWhenTheUserTurnedItOff() = runBlocking {
        BackgroundJobs.signUp(entry, backend, "off@mail.test")
        Settings.vpnIntendedOn = false
        Settings.vpnExitedWithError = true

        val result = TestListenableWorkerBuilder<VpnReconnectWorker>(app).build().doWork()

        assertEquals(ListenableWorker.Result.success(), result)
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(Settings.vpnIntendedOn)
        // The error marker is cleared only on the way to a reconnect.
        assertEquals(true, Settings.vpnExitedWithError)
    }
}
