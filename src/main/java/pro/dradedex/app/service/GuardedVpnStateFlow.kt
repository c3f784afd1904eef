/*
 * Wraps a state flow so that assigning value only passes the new state to writeGate and never
 * writes the backing flow. forceSet is the one member here that stores a state, and observers read
 * it through asStateFlow.
 */
package pro.dradedex.app.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pro.dradedex.app.domain.model.VpnState

internal class GuardedVpnStateFlow(
    initial: VpnState,
    private val writeGate: (VpnState) -> Unit,
) {
    private val backing = MutableStateFlow(initial)

    var value: VpnState
        get() = backing.value
        set(next) = writeGate(next)

    fun forceSet(next: VpnState) {
        backing.value = next
    }

    fun asStateFlow(): StateFlow<VpnState> = backing.asStateFlow()
}
