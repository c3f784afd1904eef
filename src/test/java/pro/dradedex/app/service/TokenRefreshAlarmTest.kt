package pro.dradedex.app.service

import android.app.AlarmManager
import io.nekohasekai.sfa.database.Settings
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.dradedex.app.bg.BackgroundJobs
import pro.dradedex.app.bg.BackgroundJobs.await

/** Token lifetime: the exact alarm set before the access token expires refreshes it. */
@RunWith(RobolectricTestRunner::class)
class TokenRefreshAlarmTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = BackgroundJobs.startBackend()
    private val entry = BackgroundJobs.entryPoint(app)

    /** Settings outlive the test's application: leave the VPN off for the next one. */
    @After
    fun tearDown() {
        Settings.vpnIntendedOn = false
        backend.close()
    }

    @Test
    fun alarmRefreshesTheTokenAndSetsTheNext() = runBlocking {
        // This is set before sign-up so that the token issued there has the two-minute lifetime.
        backend.backend.accessTtlSeconds = 120
        BackgroundJobs.signUp(entry, backend, "alarm@mail.test")
        Settings.vpnIntendedOn = true
        val storage = entry.secureStorage()
        val before = storage.accessToken.value

        entry.tokenRefreshAlarmManager().scheduleRefresh()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // scheduleRefresh must have set an alarm, or the !! fails.
        val alarm = alarms.peekNextScheduledAlarm()!!
        // Two minutes left is inside the five-minute margin: the alarm fires at the 30 s minimum.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // The 30 s minimum, less the time spent since scheduling, leaves slack down to 20 s.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 20_000L..30_000L)
        alarms.fireAlarm(alarm)

        await { storage.accessToken.value != before }
        // After the refresh, an alarm is set again for the new token.
        await { alarms.peekNextScheduledAlarm() != null }
        assertNotNull(storage.getRefreshToken())
    }
}
