package pro.dradedex.app.ui.settings

import io.nekohasekai.sfa.database.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.dradedex.app.appComponent
import pro.dradedex.app.appViewModel

@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    @After
    fun tearDown() {
        // Process-wide flag; put back to true so the false set in the test does not reach later
        // tests in the same run.
        Settings.dynamicNotification = true
    }

    /**
     * Settings: the protocol choice and the notification toggle are stored, read back by the next
     * screen, and applied where they act (an explicit LB protocol ends dual-protocol configs; the
     * toggle switches the service's dynamic notification).
     */
    @Test
    fun protocolAndNotificationTogglePersist() {
        val vm = appViewModel<SettingsViewModel>()
        vm.setProtocol("vless-lb")
        vm.updateSetting("notificationsEnabled", false)

        assertFalse(Settings.dynamicNotification)
        assertFalse(appComponent().profileBridge().dualProtocolEnabled())
        // A second view model reads the values back, showing they were stored rather than kept in
        // the first one.
        val reopened = appViewModel<SettingsViewModel>()
        assertEquals("vless-lb", reopened.selectedProtocol.value)
        assertFalse(reopened.settings.value.notificationsEnabled)
    }
}
