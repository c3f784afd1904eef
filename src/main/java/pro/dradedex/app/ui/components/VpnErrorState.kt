package pro.dradedex.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.dradedex.app.domain.model.ErrorAction
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.ui.theme.DradeDexTheme
import pro.dradedex.app.ui.theme.VpnShapes

/**
 * Error card for a failed connection: the error's message, a button for the action the error
 * recommends ([VpnState.Error.errorAction]), a "Retry" button when the error can be retried and the
 * recommended action is something else, and a link to the connection log.
 */
@Composable
fun VpnErrorState(
    error: VpnState.Error,
    onRetry: () -> Unit,
    onErrorAction: (ErrorAction) -> Unit,
    onShowLog: () -> Unit,
) {
    val accent = DradeDexTheme.extendedColors.vpnError
    val action = error.errorAction
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .border(1.dp, accent.copy(alpha = 0.3f), VpnShapes.errorBanner)
            .testTag("home_error_state"),
        shape = VpnShapes.errorBanner,
        color = accent.copy(alpha = 0.08f),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                Icons.Filled.ErrorOutline,
                contentDescription = null,
                tint = accent,
                modifier = Modifier.size(28.dp),
            )
            Text(
                text = error.message,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
            )
            val label = errorActionLabel(action)
            if (label != null) {
                Button(
                    onClick = { if (action == ErrorAction.RETRY) onRetry() else onErrorAction(action) },
                    modifier = Modifier.testTag("home_error_action"),
                    shape = VpnShapes.circle,
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                ) { Text(label, style = MaterialTheme.typography.labelMedium) }
            }
            if (error.canRetry && action != ErrorAction.RETRY) {
                OutlinedButton(
                    onClick = onRetry,
                    modifier = Modifier.testTag("home_error_retry"),
                    shape = VpnShapes.circle,
                ) { Text("Retry", style = MaterialTheme.typography.labelMedium) }
            }
            TextButton(onClick = onShowLog) {
                Text("Show log", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** Button text for an error action; actions that need no button give null. */
private fun errorActionLabel(action: ErrorAction): String? = when (action) {
    ErrorAction.NONE -> null
    ErrorAction.RETRY -> "Retry"
    ErrorAction.RELOGIN -> "Log in again"
    ErrorAction.VIEW_ACCOUNT -> "View account"
    ErrorAction.MANAGE_DEVICES -> "Manage devices"
    ErrorAction.SWITCH_DEVICE -> "Use this device"
    ErrorAction.CONTACT_SUPPORT -> "Contact support"
    ErrorAction.CHECK_CONNECTION -> "OK"
    ErrorAction.CHECK_DEVICE_TIME -> "OK"
    ErrorAction.TRY_DIFFERENT_SERVER -> "Try another server"
    ErrorAction.TRY_LATER -> "OK"
    ErrorAction.RESTART_APP -> "OK"
    ErrorAction.REPORT -> "Report problem"
}
