/*
 * Declares the sign-in contract: email login and registration, Google, Telegram and QR login,
 * email verification, password reset, token refresh, user fetch and logout. Most calls return a
 * Result, so failures come back as values to check. The currentUser and isLoggedIn flows let
 * observers follow the session without calling these methods.
 */
package pro.dradedex.app.domain.repository

import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.flow.Flow
import pro.dradedex.app.data.api.models.AuthResponse
import pro.dradedex.app.data.api.models.EmailCheckResponse
import pro.dradedex.app.domain.model.User

interface AuthRepository {

    val currentUser: Flow<User?>
    val isLoggedIn: Flow<Boolean>

    /**
     * A successful null user means the email still needs a verification code.
     */
    suspend fun authenticateWithEmail(email: String, password: String): Result<User?>
    /**
     * Returns a nullable User like authenticateWithEmail, so callers must handle a successful null
     * result.
     */
    suspend fun registerWithEmail(email: String, password: String): Result<User?>
    suspend fun checkEmail(email: String): Result<EmailCheckResponse>
    suspend fun loginWithGoogle(data: Intent, force: Boolean = false): Result<User>
    suspend fun loginWithTelegram(uri: Uri, force: Boolean = false): Result<User>
    suspend fun resetPassword(email: String): Result<Unit>
    suspend fun confirmResetPassword(email: String, code: String, newPassword: String): Result<User>
    suspend fun verifyEmailCode(email: String, code: String): Result<User>
    suspend fun resendEmailCode(email: String): Result<Unit>
    suspend fun loginWithQr(token: String, force: Boolean = false): Result<User>
    suspend fun refreshToken(): Result<Unit>
    suspend fun fetchUser(): Result<User>
    suspend fun logout()
    /**
     * Unlike most methods here, it returns a User directly rather than wrapped in a Result.
     */
    suspend fun saveAuthResponse(response: AuthResponse, provider: String): User
}
