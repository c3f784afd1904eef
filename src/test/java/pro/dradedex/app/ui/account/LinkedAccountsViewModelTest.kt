/*
 * Signs in through a Telegram login callback that carries the server's own hash over its fields,
 * then drives LinkedAccountsViewModel through listing providers, linking an email with the mailed
 * code and unlinking Telegram. Each step waits on the main looper for the view model's state, and
 * the end checks the account as stored on the ApiServer.
 */
package pro.dradedex.app.ui.account

import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.dradedex.app.PASSWORD
import pro.dradedex.app.appComponent
import pro.dradedex.app.appViewModel
import pro.dradedex.app.ui.awaitMain
import pro.dradedex.app.ui.startStandIn

@RunWith(RobolectricTestRunner::class)
class LinkedAccountsViewModelTest {
    private val server = startStandIn()

    @After
    fun tearDown() = server.close()

    /** Login methods: the linked providers are listed; email is linked with the mailed code; Telegram is unlinked. */
    @Test
    fun listsLinksEmailWithCodeAndUnlinks() {
        // Signed in with Telegram: the login widget's callback, signed as the stand-in signs it.
        val fields = mapOf("id" to "4242", "first_name" to "Tg", "username" to "tg_user", "auth_date" to "${System.currentTimeMillis() / 1000}")
        // The query holds the fields plus a hash the server computes over those same fields, so
        // the login is accepted; auth_date is the current time in seconds.
        val callback = Uri.Builder().scheme("dradedex").authority("auth").path("telegram")
            .apply { (fields + ("hash" to server.backend.telegramHash(fields))).forEach { (k, v) -> appendQueryParameter(k, v) } }.build()
        // The returned user's id is used at the end to look up the account on the server.
        val user = runBlocking { appComponent().authRepository().loginWithTelegram(callback).getOrThrow() }
        val vm = appViewModel<LinkedAccountsViewModel>()

        // The provider list is only meaningful once providersLoaded turns true.
        awaitMain { vm.providersLoaded.value }
        assertEquals(listOf("telegram" to "tg_user"), vm.providers.value.map { it.provider to it.identifier })

        vm.linkEmail("linked@example.com", PASSWORD)
        awaitMain { vm.emailLinkStep.value == EmailLinkStep.VERIFY_CODE }
        // The code is the last mail sent to the address being linked.
        vm.verifyEmailLinkCode(server.backend.lastMail("linked@example.com")!!)
        awaitMain { vm.linkingState.value is LinkingState.Success }
        // After linking, email is listed before telegram.
        assertEquals(listOf("email", "telegram"), vm.providers.value.map { it.provider })
        // A successful link resets the email step to FORM.
        assertEquals(EmailLinkStep.FORM, vm.emailLinkStep.value)

        vm.unlinkProvider("telegram")
        // Waits for this exact message, so the earlier Success from linking does not end the wait.
        awaitMain { vm.linkingState.value == LinkingState.Success("Telegram unlinked") }
        assertEquals(listOf("email"), vm.providers.value.map { it.provider })
        val account = server.backend.user(user.id)
        assertEquals("linked@example.com", account.email)
        assertNull(account.telegramId)
    }
}
