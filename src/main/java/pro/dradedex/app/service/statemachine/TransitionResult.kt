package pro.dradedex.app.service.statemachine

/**
 * Result of a state transition.
 *
 * Either the transition succeeded with side effects to execute, or it was
 * ignored (invalid event for current state).
 */
sealed class TransitionResult {

    /**
     * The transition was valid and has a new state plus side effects.
     *
     * @property oldState -- state before the transition
     * @property newState -- state after the transition
     * @property sideEffects -- ordered list of side effects to execute
     */
    data class Success(
        val oldState: InternalConnectionState,
        val newState: InternalConnectionState,
        val sideEffects: List<SideEffect>,
    ) : TransitionResult()

    /**
     * The event was not valid for the current state. Nothing happened.
     *
     * @property state -- the state that ignored the event
     * @property event -- the event that was ignored
     */
    data class Ignored(
        val state: InternalConnectionState,
        val event: VpnEvent,
    ) : TransitionResult()
}
