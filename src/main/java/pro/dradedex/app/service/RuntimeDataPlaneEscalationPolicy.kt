package pro.dradedex.app.service

/**
 * Pure (side-effect-free) escalation decision after a data-plane self-heal has been attempted
 * but did NOT revive the data plane. Holds the restart budget and the restart/terminal decision
 * so it is unit-testable off-device.
 */
object RuntimeDataPlaneEscalationPolicy {

    /** Restart attempts allowed before a terminal stop. */
    const val MAX_RESTART_ATTEMPTS = 2

    /** What the monitor must do after a failed self-heal. */
    enum class AfterHealAction {
        /** Budget remains → restart the tunnel. */
        RESTART_TUNNEL,

        /** Budget exhausted → terminal stop; no further restart. */
        TERMINAL_STOP,
    }

    /**
     * @property newRestartAttempts the running attempt count AFTER this decision (caller assigns).
     */
    data class EscalationDecision(
        val action: AfterHealAction,
        val newRestartAttempts: Int,
    )

    /**
     * Decide the post-failed-heal action, given the running [currentRestartAttempts].
     *
     * While budget remains the action is [AfterHealAction.RESTART_TUNNEL] and the counter
     * increments by exactly 1; once [currentRestartAttempts] reaches [maxRestartAttempts] the
     * action is [AfterHealAction.TERMINAL_STOP] and the counter is not advanced.
     */
    fun decideAfterFailedLayerBHeal(
        currentRestartAttempts: Int,
        maxRestartAttempts: Int = MAX_RESTART_ATTEMPTS,
    ): EscalationDecision =
        if (currentRestartAttempts < maxRestartAttempts) {
            /**
             * Example with the default budget of 2: attempts 0 then 1 each restart, leaving counts
             * 1 then 2.
             */
            EscalationDecision(
                action = AfterHealAction.RESTART_TUNNEL,
                newRestartAttempts = currentRestartAttempts + 1,
            )
        } else {
            // The count is not advanced here, so repeated calls at the limit keep returning
            // TERMINAL_STOP.
            EscalationDecision(
                action = AfterHealAction.TERMINAL_STOP,
                newRestartAttempts = currentRestartAttempts,
            )
        }

    /**
     * Does a persistent stall of [stormCount] cycles reach the terminal stop rather than loop
     * forever? Advances the budget through [decideAfterFailedLayerBHeal] for each cycle,
     * resetting it first on every cycle when [softOkResetsBudget] is true (defaults to
     * [shouldResetTrackerOnSoftOk]).
     *
     * Returns true iff the sequence reaches [AfterHealAction.TERMINAL_STOP] within [stormCount]
     * cycles.
     */
    fun reachesTerminalUnderPersistentSoftOk(
        stormCount: Int,
        maxRestartAttempts: Int = MAX_RESTART_ATTEMPTS,
        softOkResetsBudget: Boolean = shouldResetTrackerOnSoftOk(),
    ): Boolean {
        // The budget starts at zero on every call, so the result depends only on the arguments.
        var restartAttempts = 0
        var i = 0
        while (i < stormCount) {
            // When the budget is reset on every cycle, each decision sees 0 and never stops,
            // unless maxRestartAttempts is 0 or less.
            if (softOkResetsBudget) restartAttempts = 0
            val decision = decideAfterFailedLayerBHeal(restartAttempts, maxRestartAttempts)
            restartAttempts = decision.newRestartAttempts
            // With defaults, cycles 1 and 2 restart and cycle 3 stops, so a stormCount of 3 or
            // more returns true.
            if (decision.action == AfterHealAction.TERMINAL_STOP) return true
            i++
        }
        // Zero or negative stormCount runs no cycle and returns false.
        return false
    }

    /**
     * Whether a soft-OK health observation resets the restart budget.
     *
     * Returns `false`: a soft-OK never clears the budget, so it accumulates toward the terminal
     * stop instead of restarting forever.
     */
    fun shouldResetTrackerOnSoftOk(): Boolean = false
}
