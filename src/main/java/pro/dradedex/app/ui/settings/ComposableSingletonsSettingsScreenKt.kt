/*
 * Holds one composable that renders SettingsScreen with default AppSettings, fixed literal values,
 * an empty list and null.
 */
package pro.dradedex.app.ui.settings

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$SettingsScreenKt` {
    // Preview content for SettingsScreen with no-op callbacks.
    internal val `lambda$40448014`: @Composable () -> Unit = {
        SettingsScreen(
            AppSettings(),
            { _, _ -> },
            true,
            false,
            {},
            "hysteria2-lb",
            {},
            emptyList(),
            null,
        )
    }
}
