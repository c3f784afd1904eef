package pro.dradedex.app.data.api

import pro.dradedex.app.data.api.models.AuthResponse
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Minimal Retrofit interface to exchange a long-lived refresh token
 * for a fresh access token.
 */
interface TokenRefreshApi {
    /**
     * The refresh token goes as a query parameter of a GET rather than in a body.
     */
    @GET("/v1/auth/refresh")
    suspend fun refreshToken(
        @Query("refresh_token") refreshToken: String,
        @Query("device_id") deviceId: String,
    ): AuthResponse
}
