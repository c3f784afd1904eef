/*
 * Checks the support launcher's fallback when the chat is off. Opened from an activity, it must
 * not call the inline-chat callback and must start a chooser wrapping a mail intent with a fixed
 * address and subject. Opened from the application context, the chooser must carry
 * FLAG_ACTIVITY_NEW_TASK.
 */
package pro.dradedex.app.ui.support

import android.app.Activity
import android.app.Application
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Support: with no Chatwoot website token the chat is off, and the launcher opens the mail fallback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SupportChatLauncherTest {
    @Test
    fun withoutChatTokenSupportOpensMailto() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var chatOpened = false

        // onOpenInlineChat only sets a flag, so the test can check that the disabled chat path
        // never called it.
        SupportChatLauncher.open(activity, onOpenInlineChat = { chatOpened = true })

        assertFalse(SupportChatConfig.enabled)
        assertFalse(chatOpened)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The one-argument getParcelableExtra is deprecated on newer APIs; the suppression keeps
        // it, and the extra read is the mail intent that the chooser offers.
        @Suppress("DEPRECATION")
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:support@helpdesk.example", mail.dataString)
        assertEquals("VPN Mesh Android -- 0.4.8-rc.34", mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun fromTheApplicationContextTheMailChooserStartsInANewTask() {
        val app = RuntimeEnvironment.getApplication()

        SupportChatLauncher.open(app)

        val chooser = shadowOf(app).nextStartedActivity
        // Masking with the flag tests that single bit, whatever other flags the chooser carries;
        // starting an activity from a non-activity context needs a new task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, chooser.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
