/*
 * Holds a decoded payload whose single top-level field "user" carries a UserDto.
 */
package pro.dradedex.app.data.api.models

import kotlinx.serialization.Serializable

@Serializable
data class UserResponse(
    val user: UserDto,
)
