package pro.dradedex.app.ui.account

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import pro.dradedex.app.ui.AccountUiGraph
import pro.dradedex.app.ui.startStandIn
import pro.dradedex.app.ui.awaitMain

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LinkedAccountsViewModelTest {
    private val server = startStandIn()

    @After
    fun tearDown() = server.close()

    /** Login methods: the linked providers are listed; email is linked with the mailed code; Telegram is unlinked. */
    @Test
    fun listsLinksEmailWithCodeAndUnlinks() {
        val context = RuntimeEnvironment.getApplication()
        val graph = AccountUiGraph(context, server)
        val auth = graph.signInTelegram(4242, "tg_user")
        val vm = LinkedAccountsViewModel_Factory.newInstance(graph.api, graph.secureStorage, graph.googleAuth, graph.telegramAuth)

        awaitMain { vm.providersLoaded.value }
        assertEquals(listOf("telegram" to "tg_user"), vm.providers.value.map { it.provider to it.identifier })

        vm.linkEmail("linked@example.com", AccountUiGraph.PASSWORD)
        awaitMain { vm.emailLinkStep.value == EmailLinkStep.VERIFY_CODE }
        vm.verifyEmailLinkCode(server.backend.lastMail("linked@example.com")!!)
        awaitMain { vm.linkingState.value is LinkingState.Success }
        assertEquals(listOf("email", "telegram"), vm.providers.value.map { it.provider })
        assertEquals(EmailLinkStep.FORM, vm.emailLinkStep.value)

        vm.unlinkProvider("telegram")
        awaitMain { vm.linkingState.value == LinkingState.Success("Telegram unlinked") }
        assertEquals(listOf("email"), vm.providers.value.map { it.provider })
        val user = server.backend.user(auth.user.id)
        assertEquals("linked@example.com", user.email)
        assertNull(user.telegramId)
    }
}
