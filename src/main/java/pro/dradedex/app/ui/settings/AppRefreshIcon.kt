package pro.dradedex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** The refresh icon of a section's trailing refresh button. */
@Composable
fun AppRefreshIcon() {
    Icon(Icons.Default.Refresh, contentDescription = "Refresh")
}
