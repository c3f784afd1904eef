/*
 * Holds ready-made composable lambdas with the fixed content of the always-on VPN education
 * dialog: two button labels, a shield icon, a title, a two-paragraph body, and one lambda that
 * renders AlwaysOnEducationDialog. Each is a val created once with the object, so every read
 * returns the same lambda instance. None of them holds state or takes parameters.
 */
package pro.dradedex.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import pro.dradedex.app.ui.theme.VpnDimens

internal object `ComposableSingletons$AlwaysOnEducationDialogKt` {
    /**
     * The RowScope receiver lets this label go where row-scoped content is expected. The label
     * itself never uses the scope.
     */
    internal val `lambda$-253804687`: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = "Open settings")
    }
    internal val `lambda$-191817728`: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = "Not now")
    }
    /**
     * contentDescription is null, so accessibility services treat the icon as decorative. The
     * title text carries the meaning.
     */
    internal val `lambda$687440004`: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Outlined.Shield,
            contentDescription = null,
            modifier = Modifier.size(VpnDimens.iconSizeLg),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
    internal val `lambda$722263941`: @Composable (() -> Unit) = @Composable {
        Text(
            text = "Keep VPN ready in the background?",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
    }
    internal val `lambda$757087878`: @Composable (() -> Unit) = @Composable {
        // spacedBy puts VpnDimens.spacingSm between children. With a single Text child, no gap is
        // added.
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(
                space = VpnDimens.spacingSm,
            ),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Some phones pause VPN when the screen is off.\n" +
                    "\n" +
                    "Always-on VPN is an optional system setting that can restart DradeDex. " +
                    "It is not required, and it does not mean you are Protected on its own.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    internal val `lambda$1874386815`: @Composable (() -> Unit) = @Composable {
        // Both callbacks are empty, so any dismiss or open-settings call made by the dialog does
        // nothing here.
        AlwaysOnEducationDialog(
            onDismiss = { },
            onOpenSettings = {},
        )
    }
}
