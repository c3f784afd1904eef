package pro.dradedex.app.data.api

import android.app.Application
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import pro.dradedex.app.auth.SessionEvent
import pro.dradedex.app.data.api.ApiTestGraph.Companion.EMAIL
import pro.dradedex.app.data.api.ApiTestGraph.Companion.PASSWORD
import retrofit2.HttpException
import stubs.apiserver.ApiServer

/** Sign-in and token refresh through the app's Retrofit/OkHttp stack against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthFlowTest {
    private lateinit var server: ApiServer
    private lateinit var graph: ApiTestGraph

    @Before
    fun setUp() {
        server = ApiTestGraph.startBackend()
        graph = ApiTestGraph(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun emailLoginStoresTheTokens() = runBlocking {
        graph.signUp(server)
        graph.secureStorage.clear()

        val user = graph.authRepository.authenticateWithEmail(EMAIL, PASSWORD).getOrThrow()!!

        assertEquals(user, graph.secureStorage.getUser())
        assertEquals("email", graph.secureStorage.getLoginProvider())
        assertEquals("dk_${user.id}", graph.secureStorage.getDiscoveryKeyId())
        assertTrue(graph.secureStorage.isLoggedIn())
        assertEquals(user.id, graph.api.getUser().user.id)
    }

    @Test
    fun expiredTokenIsRefreshedAndTheCallRetried() = runBlocking {
        val user = graph.signUp(server)
        val oldAccess = graph.secureStorage.accessToken.value
        val oldRefresh = graph.secureStorage.getRefreshToken()
        server.backend.clock = { System.currentTimeMillis() + 2 * 3_600_000L }

        assertEquals(user.id, graph.api.getUser().user.id)

        assertNotEquals(oldAccess, graph.secureStorage.accessToken.value)
        assertNotEquals(oldRefresh, graph.secureStorage.getRefreshToken())
        assertTrue(!graph.sessionManager.isSessionExpired())
    }

    @Test
    fun refusedRefreshEndsTheSession() = runBlocking {
        val user = graph.signUp(server)
        server.backend.removeDevice(server.backend.user(user.id), graph.deviceIdentity.getDeviceId())
        val event = async { graph.sessionManager.sessionEvents.first() }

        val error = runCatching { graph.api.getUser() }.exceptionOrNull()

        assertEquals(401, (error as HttpException).code())
        assertTrue((event.await() as SessionEvent.SessionExpired).reason.contains("revoked"))
        assertTrue(graph.sessionManager.isSessionExpired())
        assertNull(graph.secureStorage.accessToken.value)
        assertNull(graph.secureStorage.getRefreshToken())
    }
}
