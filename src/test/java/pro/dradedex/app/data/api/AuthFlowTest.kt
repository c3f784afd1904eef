/*
 * Exercises the app's auth stack end to end against the backend from startStandIn. Email login
 * must store the user, provider, discovery key and tokens. A call made after the access token has
 * expired must be refreshed and retried without the caller seeing it. A refused refresh must end
 * the session and clear both tokens. Each test signs up a fresh account through the app component,
 * and the server is closed after each test.
 */
package pro.dradedex.app.data.api

import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.dradedex.app.PASSWORD
import pro.dradedex.app.appComponent
import pro.dradedex.app.auth.SessionEvent
import pro.dradedex.app.ui.signUp
import pro.dradedex.app.ui.startStandIn
import retrofit2.HttpException

/** Sign-in and token refresh through the app's Retrofit/OkHttp stack against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    private val server = startStandIn()
    private val app = appComponent()
    private val storage = app.secureStorage()

    @After
    fun tearDown() = server.close()

    @Test
    fun emailLoginStoresTheTokens() = runBlocking {
        signUp(app, server, EMAIL)
        // Clearing storage after sign-up makes the login below responsible for storing everything
        // that is then asserted.
        storage.clear()

        val user = app.authRepository().authenticateWithEmail(EMAIL, PASSWORD).getOrThrow()!!

        assertEquals(user, storage.getUser())
        assertEquals("email", storage.getLoginProvider())
        assertEquals("dk_${user.id}", storage.getDiscoveryKeyId())
        assertTrue(storage.isLoggedIn())
        assertEquals(user.id, app.dradeDexApi().getUser().user.id)
    }

    @Test
    fun expiredTokenIsRefreshedAndTheCallRetried() = runBlocking {
        val user = signUp(app, server, EMAIL)
        val oldAccess = storage.accessToken.value
        val oldRefresh = storage.getRefreshToken()
        // Moving the backend clock two hours ahead (2 × 3,600,000 ms) makes the current access
        // token count as expired, so getUser must refresh before it can succeed.
        server.backend.clock = { System.currentTimeMillis() + 2 * 3_600_000L }

        assertEquals(user.id, app.dradeDexApi().getUser().user.id)

        assertNotEquals(oldAccess, storage.accessToken.value)
        assertNotEquals(oldRefresh, storage.getRefreshToken())
        assertTrue(!app.sessionManager().isSessionExpired())
    }

    @Test
    fun refusedRefreshEndsTheSession() = runBlocking {
        val user = signUp(app, server, EMAIL)
        // Removing this device on the backend makes the refresh be refused. The event collector
        // starts before the call so it cannot miss the SessionExpired event.
        server.backend.removeDevice(server.backend.user(user.id), app.deviceIdentity().getDeviceId())
        val event = async { app.sessionManager().sessionEvents.first() }

        val error = runCatching { app.dradeDexApi().getUser() }.exceptionOrNull()

        assertEquals(401, (error as HttpException).code())
        assertTrue((event.await() as SessionEvent.SessionExpired).reason.contains("revoked"))
        assertTrue(app.sessionManager().isSessionExpired())
        assertNull(storage.accessToken.value)
        assertNull(storage.getRefreshToken())
    }

    private companion object {
        const val EMAIL = "ann@mail.test"
    }
}
