package pro.dradedex.app.service.statemachine

/**
 * Identity for one logical connection attempt (Start → Connected or abort).
 *
 * A session id of **0** means **no active session**.
 * `session.id > 0` together with a non-terminal state means "active".
 */
data class ConnectionSession(
    val id: Long = 0L,
    val createdAtMs: Long = 0L,
    /** Start-command entry for this attempt. */
    val attemptStartMs: Long = 0L,
    /** Time the connection was marked connected. */
    val connectedAtMs: Long = 0L,
    val terminal: Boolean = false,
    val cancelled: Boolean = false,
    /** ACTIVE reconnect ceiling aborted this attempt. */
    val ceilingAborted: Boolean = false,
) {
    /**
     * Terminating also marks the session cancelled, so the two flags are never set apart by this
     * helper.
     */
    fun terminated(): ConnectionSession = copy(terminal = true, cancelled = true)

    /** True when this session represents an active connection attempt. */
    fun isActive(): Boolean = id > 0L && !terminal

    companion object {
        /** Canonical "no session" sentinel (id = 0). */
        val NONE = ConnectionSession(
            id = 0L,
            createdAtMs = 0L,
            attemptStartMs = 0L,
            connectedAtMs = 0L,
            terminal = false,
            cancelled = false,
            ceilingAborted = false,
        )
    }
}
