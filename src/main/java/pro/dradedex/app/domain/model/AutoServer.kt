/*
 * Defines one shared placeholder Server that stands for automatic server selection.
 */
package pro.dradedex.app.domain.model

/** Synthetic "Auto (Best)" server entry. */
object AutoServer {
    const val ID = "auto"
    /**
     * Host is empty; port and ping are zero.
     */
    val instance = Server(
        id = ID,
        country = "Auto (Best)",
        city = "Auto",
        countryCode = "XX",
        name = "Fastest available",
        host = "",
        port = 0,
        ping = 0,
        protocol = "auto",
        online = true
    )
}
