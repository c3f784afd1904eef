package pro.dradedex.app.domain.model

/** Synthetic "Auto (Best)" server entry. */
object AutoServer {
    const val ID = "auto"
    /**
     * Shared placeholder that stands for automatic selection, with an empty backendServer and zero
     * ping.
     */
    val instance = Server(
        id = ID,
        country = "Auto (Best)",
        city = "Auto",
        countryCode = "XX",
        description = "Fastest available",
        backendServer = "",
        ping = 0,
        protocol = "auto",
        isOnline = true
    )
}
