package pro.dradedex.app.service

import kotlin.jvm.internal.Ref

import pro.dradedex.app.domain.model.VpnState

private class TerminalStateFilter(
    private val attemptStarted: Ref.BooleanRef,
) : (VpnState) -> Boolean {
    /**
     * Returns true only for states that should end the wait for this connect attempt.
     */
    override fun invoke(state: VpnState): Boolean {
        // Track whether this attempt has actually started
        if (state is VpnState.Connecting || state is VpnState.Reconnecting) {
            attemptStarted.element = true
            return false
        }
        // Connected is accepted even before a Connecting state has been seen.
        if (state is VpnState.Connected) return true
        if (state is VpnState.Error || state is VpnState.Disconnected) {
            // Only accept terminal-failure states once this attempt has started.
            return attemptStarted.element
        }
        return false
    }
}
