package pro.dradedex.app.data.api.models

import kotlinx.serialization.Serializable

/**
 * Ответ со списком доступных geo:
 *  - selection    : режим выбора (по умолчанию "auto")
 *  - tier         : тариф пользователя (по умолчанию "free")
 *  - geos         : geo, доступные для выбора
 */
@Serializable
data class AvailableGeosResponse(
    val selection: String = "auto",
    val tier: String = "free",
    val geos: List<AvailableGeoInfo> = emptyList(),
)
