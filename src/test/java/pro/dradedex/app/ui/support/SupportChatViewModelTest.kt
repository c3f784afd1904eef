package pro.dradedex.app.ui.support

import android.app.Application
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import pro.dradedex.app.data.api.ApiTestGraph
import pro.dradedex.app.ui.awaitMain

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SupportChatViewModelTest {
    private val server = ApiTestGraph.startBackend()

    @After
    fun tearDown() = server.close()

    /** Support chat: the chat identity is the server's, signed, once the request has settled. */
    @Test
    fun chatUsesTheServersSignedIdentity() {
        val graph = ApiTestGraph(RuntimeEnvironment.getApplication())
        val user = runBlocking { graph.signUp(server, "help@mail.test") }
        val vm = SupportChatViewModel_Factory.newInstance(graph.authRepository, graph.api)
        vm.viewModelScope.launch { vm.chatUser.collect {} }
        vm.viewModelScope.launch { vm.identityReady.collect {} }

        awaitMain { vm.identityReady.value && vm.chatUser.value.identifierHash != null }
        val expected = server.backend.supportIdentity(server.backend.user(user.id))
        val chat = vm.chatUser.value
        assertEquals(expected["identifier"], chat.identifier)
        assertEquals(expected["identifier_hash"], chat.identifierHash)
        assertEquals("user_${user.id}", chat.customAttributes["dradedex_user_id"])
    }
}
