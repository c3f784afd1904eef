package pro.dradedex.app.service

/**
 * User-facing surfacing for a TUN footprint that outlives its owner: a persistent advisory
 * to reset the VPN, a log marker, and the reasons an episode can end with.
 */
object FootprintWithoutOwnerSurfacing {
    /**
     * Shown in the notification; ADVISORY_TEXT carries the same advice at greater length.
     */
    const val NOTIFICATION_TEXT = "VPN interface stuck after disconnect — tap Reset VPN"

    /** Longer advisory twin of the notification text. */
    const val ADVISORY_TEXT =
        "VPN interface is still active after disconnect. Tap Reset VPN in the notification (or Settings) to restore internet."

    const val LOG_MARKER = "[FOOTPRINT_WITHOUT_OWNER_SURFACED]"

    object EndReason {
        /** Cause of the episode end is unknown. */
        const val UNKNOWN = "unknown"
        /** The footprint went away while surfaced. */
        const val FOOTPRINT_GONE = "footprint_gone"
        /** The process died mid-episode. */
        const val PROCESS_DEATH = "process_death"

        /**
         * Kept alongside the other end reasons as a string written as is.
         */
        const val INV_NF2 = "inv_nf2"
    }
}
