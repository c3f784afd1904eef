/*
 * Copies each emitted trusted-connection state into the view model, writing only when it differs
 * from the current value.
 */
package pro.dradedex.app.ui.home

import kotlinx.coroutines.flow.FlowCollector

internal class TrustedConnectionStateCollector(
    private val viewModel: HomeViewModel
) : FlowCollector<TrustedConnectionState> {
    override suspend fun emit(value: TrustedConnectionState) {
        if (viewModel._trustedConnectionState.value != value) {
            viewModel._trustedConnectionState.value = value
        }
    }
}
