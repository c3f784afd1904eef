/*
 * Rewrites every outgoing OkHttp request before it is sent. Each request gets a JSON Accept header
 * and the device identifier, and requests with a body also get a JSON Content-Type. Requests whose
 * path is not on the public list also get a bearer token read from secure storage. The token is
 * the first value of a flow, taken inside runBlocking, so the calling network thread waits on
 * storage.
 */
package pro.dradedex.app.data.api

import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import okhttp3.Interceptor
import okhttp3.Response
import pro.dradedex.app.data.local.DeviceIdentity
import pro.dradedex.app.data.local.SecureStorage

/**
 * Interceptor that adds authentication headers to API requests.
 */
class AuthInterceptor @Inject constructor(
    private val secureStorage: SecureStorage,
    private val deviceIdentity: DeviceIdentity
) : Interceptor {

    companion object {
        private const val HEADER_AUTHORIZATION = "Authorization"
        private const val HEADER_DEVICE_ID = "X-Device-ID"
        private const val HEADER_ACCEPT = "Accept"
        private const val HEADER_CONTENT_TYPE = "Content-Type"

        // Endpoints that don't require authentication
        private val PUBLIC_ENDPOINTS = listOf(
            "/v1/auth/telegram",
            "/v1/auth/google",
            "/v1/auth/email/check",
            "/v1/auth/email/register",
            "/v1/auth/email/login",
            "/v1/auth/email/verify",
            "/v1/auth/email/resend",
            "/v1/auth/email/reset-password",
            "/v1/auth/qr/verify",
            "/v1/auth/refresh",
            "/v1/auth/logout",
            "/v1/auth/config",
            "/v1/plans"
        )
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // The encoded path is matched by substring, so a public entry also covers any longer path
        // containing it, e.g. "/v1/plans/42" matches "/v1/plans".
        val path = originalRequest.url.encodedPath

        // Build request with common headers
        val requestBuilder = originalRequest.newBuilder()
            .header(HEADER_ACCEPT, "application/json")
            .header(HEADER_DEVICE_ID, deviceIdentity.getDeviceId())

        // Only set Content-Type for requests that have a body
        if (originalRequest.body != null) {
            requestBuilder.header(HEADER_CONTENT_TYPE, "application/json")
        }

        // Check if this is a public endpoint
        val isPublicEndpoint = PUBLIC_ENDPOINTS.any { endpoint ->
            path.contains(endpoint)
        }

        if (isPublicEndpoint) {
            // Public endpoints return here, so no Authorization header is attached even when a
            // token is stored.
            return chain.proceed(requestBuilder.build())
        }

        // Add access token for authenticated endpoints
        val accessToken = runBlocking { secureStorage.accessToken.first() }

        // With no stored token the request is still sent, only without an Authorization header.
        if (accessToken != null) {
            requestBuilder.header(HEADER_AUTHORIZATION, "Bearer $accessToken")
        }

        return chain.proceed(requestBuilder.build())
    }
}
