/*
 * Serializable body of email, code, new password, and device id and name; the last three use
 * snake_case JSON keys.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmailResetPasswordConfirmRequest(
    val email: String,
    val code: String,
    @SerialName("new_password") val newPassword: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_name") val deviceName: String,
)
