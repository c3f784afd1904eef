package pro.dradedex.app.data.api

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import pro.dradedex.app.domain.model.VpnError
import retrofit2.HttpException
import stubs.apiserver.ApiServer

/** The API's error codes, flat or nested, become the VpnError the app shows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiErrorParserTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = ApiTestGraph.startBackend()
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun apiErrorCodesBecomeVpnErrors() = runBlocking {
        val graph = ApiTestGraph(RuntimeEnvironment.getApplication())
        val user = graph.signUp(server)
        server.backend.ban(user.id, "abuse")
        val banned = runCatching { graph.api.getUser() }.exceptionOrNull() as HttpException
        assertEquals(VpnError.AccountBanned("abuse"), ApiErrorParser.parse(banned))

        assertEquals(
            VpnError.DeviceLimitExceeded(current = 3, limit = 3),
            ApiErrorParser.parseErrorBody("""{"error":{"code":"device_limit_exceeded","message":"Full","limit":3,"current":3}}""", 403),
        )
        assertEquals(
            VpnError.SubscriptionExpired("2026-01-01"),
            ApiErrorParser.parseErrorBody("""{"code":"subscription_expired","error":"Expired","expired_at":"2026-01-01"}""", 403),
        )
        assertEquals(VpnError.AccountSuspended("Locked"), ApiErrorParser.parseErrorBody("""{"error":"Locked"}""", 403))
    }
}
