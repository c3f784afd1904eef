/*
 * Converts a decoded user record into the domain User, copying each field as is except plan, which
 * goes through PlanMapper.fromApiOrDefault.
 */
package pro.dradedex.app.data.api.models

import pro.dradedex.app.domain.model.PlanMapper
import pro.dradedex.app.domain.model.User

fun UserDto.toDomain() = User(
    id = id,
    username = username,
    email = email,
    telegramId = telegramId,
    plan = PlanMapper.fromApiOrDefault(plan),
    planExpiresAt = planExpiresAt,
    trafficUsed = trafficUsed,
    trafficLimit = trafficLimit,
    devicesCount = devicesCount,
    devicesLimit = devicesLimit,
)
