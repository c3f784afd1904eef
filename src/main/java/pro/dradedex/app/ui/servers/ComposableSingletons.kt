/*
 * Holds fixed composable lambdas that the servers screen reuses: button labels, the
 * unavailable-location dialog's title and text, section headers and spacers for lazy list items,
 * and a preview with sample data. Each value is created once, when the object is first used, so
 * every caller shares the same lambda instance. The receiver type of each lambda decides where it
 * can be passed: RowScope ones fit button content, LazyItemScope ones fit list items, and plain
 * ones fit dialog slots.
 */
package pro.dradedex.app.ui.servers

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.ui.theme.VpnDimens

internal object ComposableSingletons {
    // ==================== ServersScreen.kt ====================
    val myAccountButtonText: @Composable RowScope.() -> Unit = {
        Text("My account", color = MaterialTheme.colorScheme.primary)
    }

    val closeButtonText: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    /**
     * The Row centers its child vertically, which only matters if more content is placed beside
     * the text.
     */
    val unavailableDialogTitle: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Location unavailable")
        }
    }

    val unavailableDialogText: @Composable () -> Unit = {
        Text("This location is not available for your account. Open My account on the website for details.")
    }

    val recentlyConnectedHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("RECENTLY CONNECTED", Icons.Default.History)
    }

    val smallSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(VpnDimens.spacingSm))
    }

    val allLocationsHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("ALL LOCATIONS")
    }

    val largeSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(VpnDimens.spacingXl))
    }

    /**
     * Shows three sample servers, two of which share the NL country code, with server "1" selected
     * and callbacks that do nothing.
     */
    val serversScreenPreview: @Composable () -> Unit = {
        ServersScreen(
            servers = listOf(
                Server("1", "Netherlands #1", "Netherlands", "NL", "Amsterdam", "nl1.servers.example", 443, "hysteria2", 0.25f, false, false, 12),
                Server("3", "Netherlands #2", "Netherlands", "NL", "Rotterdam", "nl2.servers.example", 443, "hysteria2", 0.55f, false, false, 18),
                Server("2", "Germany #1", "Germany", "DE", "Frankfurt", "de1.servers.example", 443, "hysteria2", 0.65f, false, true, 25)
            ),
            selectedServerId = "1",
            favoriteIds = listOf("NL"),
            isLoading = false,
            onSelect = {},
            onToggle = {}
        )
    }
}
