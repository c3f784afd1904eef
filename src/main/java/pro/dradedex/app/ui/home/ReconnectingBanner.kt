package pro.dradedex.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.ui.theme.DradeDexTheme
import pro.dradedex.app.ui.theme.VpnShapes

/**
 * Banner shown above the status while the tunnel is being restored: a spinner with the attempt
 * number and the reason, or, while the device is offline, a no-network icon and a waiting note.
 */
@Composable
fun ReconnectingBanner(vpnState: VpnState.Reconnecting, isOffline: Boolean = false) {
    val color = DradeDexTheme.extendedColors.reconnecting
    val offline = isOffline || vpnState.noNetwork
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 8.dp)
            .clip(VpnShapes.errorBanner)
            .background(color.copy(alpha = 0.1f))
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .testTag("home_reconnecting_banner"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (offline) {
            Icon(Icons.Default.WifiOff, contentDescription = null, tint = color, modifier = Modifier.size(18.dp))
        } else {
            CircularProgressIndicator(color = color, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                text = if (offline) "Waiting for network…" else "Reconnecting… (attempt ${vpnState.attempt})",
                color = color,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (vpnState.reason.isNotBlank()) {
                Text(text = vpnState.reason, color = color.copy(alpha = 0.75f), fontSize = 11.sp)
            }
        }
    }
}
