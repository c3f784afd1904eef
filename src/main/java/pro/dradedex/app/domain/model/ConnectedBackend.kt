package pro.dradedex.app.domain.model

/** A backend a connection is routed through, with its geo code and device count. */
data class ConnectedBackend(val geoCode: String, val backend: String, val devices: Int = 0)
