/*
 * Declares the Retrofit contract the app uses to reach its backend, mapping each suspend method to
 * one relative endpoint under v1/ and letting the configured converter decode the reply into the
 * listed model type. Most calls, including ones that change server state, are GETs that carry
 * their inputs as query parameters or path segments. Only invoice creation, Google purchase
 * verification and the two override writes send a request body. Methods that return a model
 * directly throw Retrofit's HttpException on a non-2xx status, while the bypass-policy methods
 * return Response so callers can read status codes and ETag headers themselves.
 */
package pro.dradedex.app.data.api

import pro.dradedex.app.data.api.models.AppConfigResponse
import pro.dradedex.app.data.api.models.AuthResponse
import pro.dradedex.app.data.api.models.AvailableGeosResponse
import pro.dradedex.app.data.api.models.BypassOverrides
import pro.dradedex.app.data.api.models.BypassPolicyResponse
import pro.dradedex.app.data.api.models.ClientConfig
import pro.dradedex.app.data.api.models.CreateInvoiceRequest
import pro.dradedex.app.data.api.models.CreateInvoiceResponse
import pro.dradedex.app.data.api.models.DashboardResponse
import pro.dradedex.app.data.api.models.DevicesResponse
import pro.dradedex.app.data.api.models.EmailCheckResponse
import pro.dradedex.app.data.api.models.EmailRegisterResponse
import pro.dradedex.app.data.api.models.GooglePurchaseRequest
import pro.dradedex.app.data.api.models.LinkEmailResponse
import pro.dradedex.app.data.api.models.LinkedProvidersResponse
import pro.dradedex.app.data.api.models.NonceResponse
import pro.dradedex.app.data.api.models.NonceStatusResponse
import pro.dradedex.app.data.api.models.PaymentStatusResponse
import pro.dradedex.app.data.api.models.PlansResponse
import pro.dradedex.app.data.api.models.ProvidersListResponse
import pro.dradedex.app.data.api.models.SubscriptionResponse
import pro.dradedex.app.data.api.models.SupportChatIdentityResponse
import pro.dradedex.app.data.api.models.UpdateResponse
import pro.dradedex.app.data.api.models.UserResponse
import pro.dradedex.app.data.api.models.VpnConfigResponse
import pro.dradedex.app.data.api.models.WebTokenResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Retrofit generates the implementation at runtime, and each path here is relative, so it resolves
 * against the base URL, which must end with a slash.
 */
interface DradeDexApi {

    // Authentication
    @GET("v1/auth/telegram")
    suspend fun loginWithTelegram(@QueryMap data: Map<String, String>): AuthResponse

    /**
     * Every entry of the map becomes one query parameter; the keys are sent exactly as the caller
     * supplies them.
     */
    @GET("v1/auth/telegram/nonce")
    suspend fun createLoginNonce(@QueryMap request: Map<String, String>): NonceResponse

    /**
     * The nonce is inserted as a path segment and URL-encoded by Retrofit, so reserved characters
     * cannot split the path.
     */
    @GET("v1/auth/telegram/nonce/{nonce}")
    suspend fun getLoginNonceStatus(@Path("nonce") nonce: String): NonceStatusResponse

    /**
     * Takes the same nonce segment as the status call plus extra query fields, and returns a full
     * AuthResponse rather than a status.
     */
    @GET("v1/auth/telegram/nonce/{nonce}/exchange")
    suspend fun exchangeLoginNonce(
        @Path("nonce") nonce: String,
        @QueryMap request: Map<String, String>
    ): AuthResponse

    @GET("v1/auth/google")
    suspend fun loginWithGoogle(@QueryMap data: Map<String, String>): AuthResponse

    @GET("v1/auth/link/google")
    suspend fun linkGoogle(@QueryMap data: Map<String, String>): LinkedProvidersResponse

    @GET("v1/auth/link/telegram")
    suspend fun linkTelegram(@QueryMap data: Map<String, String>): LinkedProvidersResponse

    @GET("v1/auth/email/register")
    suspend fun registerWithEmail(@QueryMap data: Map<String, String>): EmailRegisterResponse

    /**
     * With no return type the method yields Unit, so success is known only from the absence of an
     * exception.
     */
    @GET("v1/auth/email/resend")
    suspend fun resendEmailCode(@QueryMap data: Map<String, String>)

    @GET("v1/auth/email/verify")
    suspend fun verifyEmailCode(@QueryMap data: Map<String, String>): AuthResponse

    @GET("v1/auth/email/check")
    suspend fun checkEmail(@Query("email") email: String): EmailCheckResponse

    @GET("v1/auth/email/login")
    suspend fun loginWithEmail(@QueryMap data: Map<String, String>): AuthResponse

    @GET("v1/auth/email/reset-password")
    suspend fun resetPassword(@QueryMap data: Map<String, String>)

    @GET("v1/auth/email/reset-password/confirm")
    suspend fun confirmResetPassword(@QueryMap data: Map<String, String>): AuthResponse

    @GET("v1/auth/link/email")
    suspend fun linkEmail(@QueryMap data: Map<String, String>): LinkEmailResponse

    @GET("v1/auth/link/email/verify")
    suspend fun verifyLinkEmail(@QueryMap data: Map<String, String>): LinkedProvidersResponse

    @GET("v1/auth/providers")
    suspend fun getLinkedProviders(): ProvidersListResponse

    @GET("v1/auth/providers/{provider}/unlink")
    suspend fun unlinkProvider(@Path("provider") provider: String): LinkedProvidersResponse

    @GET("v1/auth/qr/verify")
    suspend fun verifyQrToken(@QueryMap data: Map<String, String>): AuthResponse

    /**
     * Both values are required query parameters, so a missing refresh token or device id cannot be
     * expressed as null here.
     */
    @GET("v1/auth/refresh")
    suspend fun refreshToken(
        @Query("refresh_token") refreshToken: String,
        @Query("device_id") deviceId: String
    ): AuthResponse

    /**
     * Same parameters as refresh, but the reply body is ignored and only a thrown exception
     * signals failure.
     */
    @GET("v1/auth/logout")
    suspend fun logout(
        @Query("refresh_token") refreshToken: String,
        @Query("device_id") deviceId: String
    )

    @GET("v1/auth/devices")
    suspend fun getDevices(): DevicesResponse

    /**
     * Removes by a path id, whereas block, disconnect, revoke and unblock below pass the device id
     * as a query parameter instead.
     */
    @GET("v1/auth/devices/{id}/remove")
    suspend fun removeDevice(@Path("id") deviceId: String)

    // Bypass-policy sync; If-None-Match allows a conditional fetch by ETag.
    @GET("v1/bypass-policy")
    suspend fun getBypassPolicy(
        @Query("country_hint") countryHint: String? = null,
        @Header("If-None-Match") ifNoneMatch: String? = null,
    ): Response<BypassPolicyResponse?>

    // Per-user bypass overrides. PUT is conditional on If-Match.
    @GET("v1/bypass-policy/overrides")
    suspend fun getBypassPolicyOverrides(
        @Header("If-None-Match") ifNoneMatch: String? = null,
    ): Response<BypassPolicyResponse?>

    /**
     * Returns Response<Unit> so a non-2xx status, such as a failed If-Match precondition, reaches
     * the caller as a status code instead of an exception.
     */
    @PUT("v1/bypass-policy/overrides")
    suspend fun putBypassOverrides(
        @Header("If-Match") ifMatch: String,
        @Body overrides: BypassOverrides,
    ): Response<Unit>

    /**
     * Unlike the PUT, this write carries no If-Match header, so it is not conditional on a stored
     * ETag.
     */
    @POST("v1/bypass-policy/overrides")
    suspend fun postBypassOverrides(
        @Body overrides: BypassOverrides,
    ): Response<Unit>

    /**
     * Each of these four device actions returns Unit, so only the absence of an exception shows
     * that it succeeded.
     */
    @GET("v1/auth/devices/block")
    suspend fun blockDevice(@Query("device_id") deviceId: String)

    @GET("v1/auth/devices/disconnect")
    suspend fun disconnectDevice(@Query("device_id") deviceId: String)

    @GET("v1/auth/devices/revoke")
    suspend fun revokeDevice(@Query("device_id") deviceId: String)

    @GET("v1/auth/devices/unblock")
    suspend fun unblockDevice(@Query("device_id") deviceId: String)

    @GET("v1/auth/config")
    suspend fun getClientConfig(): ClientConfig

    /**
     * Query fields come entirely from the caller's map, as in the login calls.
     */
    @GET("v1/auth/web-token")
    suspend fun getWebToken(@QueryMap request: Map<String, String>): WebTokenResponse

    // Push notifications
    @GET("v1/push/devices")
    suspend fun registerPushDevice(
        @Query("device_token") deviceToken: String,
        @Query("platform") platform: String,
        @Query("device_id") deviceId: String,
        @Query("app_version") appVersion: String? = null,
    )

    /**
     * One of only two verbs here besides GET and POST, it addresses the push device by path rather
     * than by query.
     */
    @DELETE("v1/push/devices/{device_id}")
    suspend fun deletePushDevice(@Path("device_id") deviceId: String)

    // User
    @GET("v1/user")
    suspend fun getUser(): UserResponse

    /**
     * The user id fills the path, so a dashboard for another id is requested only if the caller
     * passes one.
     */
    @GET("v1/users/{id}/dashboard")
    suspend fun getDashboard(@Path("id") userId: String): DashboardResponse

    @GET("v1/users/{id}/available-geos")
    suspend fun getAvailableGeos(@Path("id") userId: String): AvailableGeosResponse

    // VPN
    @GET("v1/vpn/config")
    suspend fun getVpnConfig(@Query("server_id") serverId: String): VpnConfigResponse

    // App
    @GET("v1/app/config")
    suspend fun getAppConfig(): AppConfigResponse

    /**
     * Callers normally send only the version; platform falls back to the literal android, for
     * example checkUpdate("1.2") sends version=1.2&platform=android.
     */
    @GET("v1/app/update")
    suspend fun checkUpdate(
        @Query("version") version: String,
        @Query("platform") platform: String = "android"
    ): UpdateResponse

    // Plans
    @GET("v1/plans")
    suspend fun getPlans(): PlansResponse

    // Payments
    @POST("v1/payments/create-invoice")
    suspend fun createInvoice(@Body request: CreateInvoiceRequest): CreateInvoiceResponse

    /**
     * The Long id is converted to its decimal text in the path, so 42L requests
     * v1/payments/42/status.
     */
    @GET("v1/payments/{id}/status")
    suspend fun getPaymentStatus(@Path("id") paymentId: Long): PaymentStatusResponse

    /**
     * Shares PaymentStatusResponse with the status call, so both are parsed by the same model.
     */
    @GET("v1/payments/latest")
    suspend fun getLatestPayment(): PaymentStatusResponse

    // Subscription
    @GET("v1/subscription")
    suspend fun getSubscription(): SubscriptionResponse

    // Support chat identity
    @GET("v1/support/chat-identity")
    suspend fun getSupportChatIdentity(): SupportChatIdentityResponse

    // Google Play purchase verification
    @POST("v1/subscription/verify/google")
    suspend fun verifyGooglePurchase(@Body data: GooglePurchaseRequest): SubscriptionResponse
}
