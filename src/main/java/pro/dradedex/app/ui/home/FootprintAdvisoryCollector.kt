/*
 * Mirrors a boolean flow into the error text: true shows the VPN-still-active advisory, and false
 * clears the error only while that advisory is showing, so other errors stay.
 */
package pro.dradedex.app.ui.home

import kotlinx.coroutines.flow.FlowCollector

internal class FootprintAdvisoryCollector(
    private val viewModel: HomeViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            viewModel._error.value = "VPN interface is still active after disconnect. Tap Reset VPN in the notification (or Settings) to restore internet."
        } else if (viewModel._error.value == "VPN interface is still active after disconnect. Tap Reset VPN in the notification (or Settings) to restore internet.") {
            viewModel._error.value = null
        }
    }
}
