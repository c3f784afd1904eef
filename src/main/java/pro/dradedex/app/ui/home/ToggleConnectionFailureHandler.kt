/*
 * Ends a failed toggle by clearing the in-progress flag and showing the throwable's message.
 */
package pro.dradedex.app.ui.home

internal class ToggleConnectionFailureHandler(
    private val viewModel: HomeViewModel,
    private val t: Throwable
) {
    suspend fun run() {
        viewModel.connectInProgressFlag = false
        viewModel._error.value = "Failed to clear stuck VPN interface: ${t.message}"
    }
}
