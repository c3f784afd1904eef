/*
 * Robolectric test against the server from startStandIn, built anew for each test instance and
 * closed in tearDown: it signs a user up, keeps the view model's chatUser and identityReady flows
 * collected, waits until a hash arrives, then compares the chat user with the backend's own
 * support identity.
 */
package pro.dradedex.app.ui.support

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.dradedex.app.appComponent
import pro.dradedex.app.appViewModel
import pro.dradedex.app.ui.awaitMain
import pro.dradedex.app.ui.signUp
import pro.dradedex.app.ui.startStandIn

@RunWith(RobolectricTestRunner::class)
class SupportChatViewModelTest {
    private val server = startStandIn()

    @After
    fun tearDown() = server.close()

    /** Support chat: the chat identity is the server's, signed, once the request has settled. */
    @Test
    fun chatUsesTheServersSignedIdentity() {
        val user = signUp(appComponent(), server, "help@mail.test")
        val vm = appViewModel<SupportChatViewModel>()
        vm.viewModelScope.launch { vm.chatUser.collect {} }
        vm.viewModelScope.launch { vm.identityReady.collect {} }

        awaitMain { vm.identityReady.value && vm.chatUser.value.identifierHash != null }
        // supportIdentity signs user_<id> with the backend's secret, so equal values show the app
        // passes the server's identifier and hash through unchanged.
        val expected = server.backend.supportIdentity(server.backend.user(user.id))
        val chat = vm.chatUser.value
        assertEquals(expected["identifier"], chat.identifier)
        assertEquals(expected["identifier_hash"], chat.identifierHash)
        assertEquals("user_${user.id}", chat.customAttributes["dradedex_user_id"])
    }
}
