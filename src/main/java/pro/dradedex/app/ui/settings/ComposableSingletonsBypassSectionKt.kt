/*
 * Keeps two shared composable lambdas, a refresh icon and an empty content block. Each one is held
 * once on an object, so every caller reuses the same instance.
 */
package pro.dradedex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$BypassSectionKt` {
    // Refresh icon.
    internal val `lambda$1782347`: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = "Refresh")
    }

    // Empty composable content.
    internal val `lambda$-267000750`: @Composable () -> Unit = {}
}
