package pro.dradedex.app.data.api.models

import kotlinx.serialization.Serializable

/** Body of GET v1/app/config; the app reads none of its fields. */
@Serializable
class AppConfigResponse
