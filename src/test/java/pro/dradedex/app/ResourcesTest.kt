/*
 * Checks under Robolectric, with a plain Application instead of the app's own, that the app's R
 * and io.nekohasekai.sfa.R give equal resource IDs and that reading through either returns the
 * packaged strings and drawables.
 */
package pro.dradedex.app

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The resource package is wired: both R classes name the same packaged resources. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    @Test
    fun bothRClassesReadTheAppResources() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(R.string.app_name, io.nekohasekai.sfa.R.string.app_name)
        assertEquals("DradeDex", context.getString(io.nekohasekai.sfa.R.string.app_name))
        // The format argument is substituted into the string, which also checks its placeholder.
        assertEquals("Connected to Paris", context.getString(R.string.notification_connected, "Paris"))
        assertEquals(R.drawable.ic_telegram, io.nekohasekai.sfa.R.drawable.ic_telegram)
        assertNotNull(context.getDrawable(io.nekohasekai.sfa.R.drawable.ic_dradedex_notification))
    }
}
