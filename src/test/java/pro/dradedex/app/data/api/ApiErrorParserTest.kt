/*
 * Checks that ApiErrorParser maps backend error responses to VpnError values. The first input is a
 * live HttpException from getUser after the backend bans the signed-in user. The others are raw
 * bodies whose code sits either nested in an error object or flat at the top level.
 */
package pro.dradedex.app.data.api

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.dradedex.app.appComponent
import pro.dradedex.app.domain.model.VpnError
import pro.dradedex.app.ui.signUp
import pro.dradedex.app.ui.startStandIn
import retrofit2.HttpException

/** The API's error codes, flat or nested, become the VpnError the app shows. */
@RunWith(RobolectricTestRunner::class)
class ApiErrorParserTest {
    private val server = startStandIn()

    @After
    fun tearDown() = server.close()

    @Test
    fun apiErrorCodesBecomeVpnErrors() = runBlocking {
        val app = appComponent()
        val user = signUp(app, server, "ann@mail.test")
        server.backend.ban(user.id, "abuse")
        // The call goes through the app's own Retrofit API, so the exception carries the backend's
        // real ban response for parse to read.
        val banned = runCatching { app.dradeDexApi().getUser() }.exceptionOrNull() as HttpException
        assertEquals(VpnError.AccountBanned("abuse"), ApiErrorParser.parse(banned))

        assertEquals(
            VpnError.DeviceLimitExceeded(current = 3, limit = 3),
            ApiErrorParser.parseErrorBody("""{"error":{"code":"device_limit_exceeded","message":"Full","limit":3,"current":3}}""", 403),
        )
        assertEquals(
            VpnError.SubscriptionExpired("2026-01-01"),
            ApiErrorParser.parseErrorBody("""{"code":"subscription_expired","error":"Expired","expired_at":"2026-01-01"}""", 403),
        )
        // With no code field, a bare error string still maps to AccountSuspended carrying that
        // message.
        assertEquals(VpnError.AccountSuspended("Locked"), ApiErrorParser.parseErrorBody("""{"error":"Locked"}""", 403))
    }
}
