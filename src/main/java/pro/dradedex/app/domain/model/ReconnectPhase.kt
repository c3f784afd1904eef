package pro.dradedex.app.domain.model

/** Phase of a reconnect cycle. */
enum class ReconnectPhase {
    /**
     * Phases carry no data; ordering here is their ordinal.
     */
    SILENT,

    ACTIVE,

    UNSTABLE,

    UNREACHABLE,
}
