/*
 * Drives MainActivity's session-event handler directly. The activity is built without lifecycle
 * calls, and the handler is invoked once per event inside runBlocking. The main looper is idled
 * after each event so that posted toasts and activity starts take effect before the assertions
 * read them from Robolectric's shadows.
 */
package pro.dradedex.app.ui.main

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import pro.dradedex.app.auth.SessionEvent
import pro.dradedex.app.ui.login.LoginActivity

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MainActivitySessionEventsTest {
    /** Session events: an expired session shows its reason and sends the user to login; a valid one does not. */
    @Test
    fun expiredSessionGoesToLoginValidStays() {
        // Only get() is called, so no lifecycle callback runs and the handler acts on the bare
        // instance.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val observe = MainActivityObserveSessionEvents(activity)

        runBlocking { observe.invoke(SessionEvent.SessionValid) }
        ShadowLooper.idleMainLooper()
        // nextStartedActivity removes the entry it returns, so this null check also means the
        // later check sees only the start caused by the expired event.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)

        runBlocking { observe.invoke(SessionEvent.SessionExpired("Session expired, please log in again")) }
        ShadowLooper.idleMainLooper()
        assertEquals("Session expired, please log in again", ShadowToast.getTextOfLatestToast())
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
