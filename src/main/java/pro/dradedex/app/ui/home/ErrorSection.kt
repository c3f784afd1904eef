/*
 * Renders the error area for a VpnState.Error by picking one of three views. When the state
 * carries a VpnError, it shows either the retryable error view or the paused-service card.
 * Otherwise it falls back to the state's plain message.
 */
package pro.dradedex.app.ui.home

import android.content.Context

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import pro.dradedex.app.domain.model.ErrorAction
import pro.dradedex.app.domain.model.VpnError
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.ui.components.ServicePausedCard
import pro.dradedex.app.ui.components.VpnErrorState
import pro.dradedex.app.ui.theme.DradeDexTheme

@Composable() fun ErrorSection(vpnState: VpnState.Error, onErrorAction: (ErrorAction) -> Unit, onShowLog: () -> Unit, context: Context, isConnecting: Boolean = false) {
    if (vpnState.error != null) {
        // Quota (unless connecting), device limit and expired subscription pause the service instead of showing a plain error
        if ((vpnState.error !is VpnError.QuotaExceeded || isConnecting) && vpnState.error !is VpnError.DeviceLimitExceeded && vpnState.error !is VpnError.SubscriptionExpired) {
            // Remembered per onErrorAction, so the retry lambda that sends ErrorAction.RETRY stays
            // the same instance across recompositions until the handler changes.
            val onRetry = remember(onErrorAction) { { onErrorAction(ErrorAction.RETRY) } }
            // Any other error takes this branch, and so does QuotaExceeded while isConnecting is
            // true.
            VpnErrorState(
                error = vpnState,
                onRetry = onRetry,
                onErrorAction = onErrorAction,
                onShowLog = onShowLog)

        } else {
            // The card sends its actions straight to onErrorAction and has no separate retry
            // callback.
            ServicePausedCard(
                error = vpnState.error,
                onAction = onErrorAction,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))

        }
    } else {
        // Without a VpnError only the message text is shown, so onErrorAction and onShowLog are
        // not used on this path.
        Text(
            text = vpnState.message,
            color = DradeDexTheme.extendedColors.vpnError,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 16.dp))

    }
}
