/*
 * Shows a Material 3 alert dialog explaining why Always-on VPN should be enabled, with a shield
 * icon tinted by the theme's tertiary color. Both actions only forward to caller-supplied lambdas,
 * so what happens next, including hiding the dialog, is decided by the caller. A light-background
 * preview renders it inside the app theme.
 */
package pro.dradedex.app.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import pro.dradedex.app.ui.theme.DradeDexTheme

/**
 * Dialog explaining why Always-on VPN should be enabled.
 *
 * `Enable` opens system VPN settings via [onOpenSettings]. Outside-tap / back-press
 * (`onDismissRequest`) maps to [onDismiss].
 */
@Composable
fun AlwaysOnEducationDialog(
    onOpenSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Nothing here hides the dialog; it stays shown until the caller stops composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onOpenSettings,
                modifier =
                    Modifier.semantics {
                        // Gives accessibility services a fuller description of where the button
                        // leads than its one-word label.
                        contentDescription = "Open system VPN settings for Always-on"
                    },
            ) {
                Text("Enable")
            }
        },
        dismissButton = {
            // Outside-tap + back-press map here as well.
            TextButton(onClick = onDismiss) {
                // Calls the same onDismiss as onDismissRequest, so the caller cannot tell this
                // button apart from an outside tap or back press.
                Text("Decide later")
            }
        },
        icon = {
            Icon(
                imageVector = Icons.Default.Security,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.tertiary,
            )
        },
        title = {
            Text(
                text = "Keep this tunnel on",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        text = {
            Text(
                text = "Without Always-on + Block connections without VPN a launcher tap can " +
                    "briefly route DNS around the Mesh and there is a window ISP leaks through. " +
                    "Forcing it on closes that gap — WireGuard stays the UDP transport, the " +
                    "foreground fallback owns DNS.",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.fillMaxWidth(),
            )
        },
    )
}

// MARK: - Previews

@Preview(name = "Always-On Education (Light)", showBackground = true, backgroundColor = 0xFFFFFBFE)
@Composable
private fun AlwaysOnEducationDialogPreview() {
    // Wrapping the dialog in the app theme lets the MaterialTheme colors and typography used above
    // resolve; both callbacks are no-ops.
    DradeDexTheme {
        AlwaysOnEducationDialog(onOpenSettings = {}, onDismiss = {})
    }
}
