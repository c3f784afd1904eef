package pro.dradedex.app.ui.settings

import android.app.Application
import io.nekohasekai.sfa.database.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import pro.dradedex.app.service.ConnectionLogger
import pro.dradedex.app.ui.appComponent

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsViewModelTest {
    /**
     * Settings: the protocol choice and the notification toggle are stored, read back by the next
     * screen, and applied where they act (an explicit LB protocol ends dual-protocol configs; the
     * toggle switches the service's dynamic notification).
     */
    @Test
    fun protocolAndNotificationTogglePersist() {
        val app = appComponent(RuntimeEnvironment.getApplication())
        fun viewModel() =
            SettingsViewModel(app.secureSharedPreferences(), ConnectionLogger(), app.secureStorage(), app.vpnConnectionManager())

        val vm = viewModel()
        vm.setProtocol("vless-lb")
        vm.updateSetting("notificationsEnabled", false)

        assertFalse(Settings.dynamicNotification)
        assertFalse(app.profileBridge().dualProtocolEnabled())
        val reopened = viewModel()
        assertEquals("vless-lb", reopened.selectedProtocol.value)
        assertFalse(reopened.settings.value.notificationsEnabled)
    }
}
