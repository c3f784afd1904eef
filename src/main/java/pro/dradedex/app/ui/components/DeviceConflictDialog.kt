package pro.dradedex.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import pro.dradedex.app.ui.theme.VpnDimens

/**
 * Asks whether to move the VPN session from [deviceName], where it is active now, to this device.
 * Confirming calls [onConfirm]; cancelling or dismissing calls [onDismiss].
 */
@Composable
fun DeviceConflictDialog(
    deviceName: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(
                imageVector = Icons.Default.Devices,
                contentDescription = null,
                modifier = Modifier.size(VpnDimens.iconSizeLg),
                tint = MaterialTheme.colorScheme.error,
            )
        },
        title = {
            Text(
                text = "VPN Active on Another Device",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
        },
        text = {
            Text(
                text = "The VPN is in use on $deviceName. Switching ends the session there and " +
                    "connects this device instead.",
            )
        },
        confirmButton = {
            Button(onClick = onConfirm) { Text(text = "Switch to This Device") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(text = "Cancel") }
        },
    )
}
