/*
 * Finishes a stuck-interface reset: it clears the in-progress flag, then shows an error if the
 * shared ref reports failure, or calls toggleConnection again when the reset worked and a connect
 * was wanted.
 */
package pro.dradedex.app.ui.home

import kotlin.jvm.internal.Ref

internal class ToggleConnectionResetHandler(
    private val viewModel: HomeViewModel,
    private val ok: Ref.BooleanRef,
    private val wantConnect: Boolean
) {
    suspend fun run() {
        viewModel.connectInProgressFlag = false
        if (!ok.element) {
            viewModel._error.value =
                "VPN interface was stuck and could not be cleared. " +
                "Try Settings → Reset VPN, or reboot the device."
        } else if (wantConnect) {
            // Retry the connect now that the stuck interface was cleared.
            viewModel.toggleConnection()
        }
    }
}
