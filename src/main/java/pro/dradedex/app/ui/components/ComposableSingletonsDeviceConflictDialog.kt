/*
 * Holds one shared instance of each composable lambda that the device-conflict dialog code uses: a
 * preview call of DeviceConflictDialog, the two button labels, the error-tinted device icon and
 * the bold title. composableLambdaInstance builds each one once, with a fixed integer key and
 * tracking turned off, so every reference to a field gets the same object rather than a new lambda
 * on each composition.
 */
package pro.dradedex.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import pro.dradedex.app.ui.theme.VpnDimens

// Shared composable lambda instances for DeviceConflictDialog and its preview.
internal object `ComposableSingletons$DeviceConflictDialogKt` {
  internal val `lambda$-2110781541`: @Composable () -> Unit = composableLambdaInstance(
    -2110781541,
    false,
    @Composable {
      // Renders the dialog with a sample device name and empty confirm and dismiss handlers, so
      // tapping either button does nothing.
      DeviceConflictDialog(deviceName = "Samsung Galaxy S24", onConfirm = {},
          onDismiss = {})
    }) as @Composable () -> Unit

  internal val `lambda$-73943634`: @Composable RowScope.() -> Unit = composableLambdaInstance(
    -73943634,
    false,
    @Composable { _: RowScope ->
      Text(text = "Switch to This Device")
    }) as @Composable RowScope.() -> Unit

  internal val `lambda$1847652095`: @Composable RowScope.() -> Unit = composableLambdaInstance(1847652095, false, @Composable { _: RowScope ->
      Text(text = "Cancel")
    }) as @Composable RowScope.() -> Unit

  internal val `lambda$-960129285`: @Composable () -> Unit = composableLambdaInstance(
    -960129285,
    false,
    @Composable {
      // The icon uses the theme's error color and VpnDimens.iconSizeLg, and contentDescription is
      // null, so accessibility services skip it as decoration.
      Icon(imageVector = Icons.Default.Devices, contentDescription = null,
          modifier = Modifier.size(VpnDimens.iconSizeLg), tint = MaterialTheme.colorScheme.error)
    }) as @Composable () -> Unit

  internal val `lambda$119412762`: @Composable () -> Unit = composableLambdaInstance(119412762, false, @Composable {
      Text(text = "VPN Active on Another Device", fontWeight = FontWeight.Bold,
          style = MaterialTheme.typography.titleLarge)
    }) as @Composable () -> Unit
}
