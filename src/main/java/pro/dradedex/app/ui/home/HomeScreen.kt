package pro.dradedex.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import pro.dradedex.app.domain.model.ConnectionLog
import pro.dradedex.app.domain.model.ConnectionLogEntry
import pro.dradedex.app.domain.model.Dashboard
import pro.dradedex.app.domain.model.ErrorAction
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.TrafficStats
import pro.dradedex.app.domain.model.User
import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.ui.components.ConnectionLogViewer
import pro.dradedex.app.ui.theme.DradeDexTheme
import pro.dradedex.app.ui.theme.VpnGradients
import pro.dradedex.app.ui.theme.VpnShapes

/**
 * Home tab: plan badge and settings, the reconnecting banner, the power button with the status
 * under it, the chosen server, the error for a failed connection and, while disconnected, the
 * quick-connect countries. The screen only renders; every action goes to a callback.
 */
@Composable
fun HomeScreen(
    vpnState: VpnState,
    trustedConnectionState: TrustedConnectionState,
    selectedServer: Server?,
    trafficStats: TrafficStats,
    userInfo: User?,
    dashboard: Dashboard?,
    connectedBackendAddress: String?,
    quickConnectServers: List<Server>,
    connectionLogEntries: List<ConnectionLogEntry>,
    currentConnectionLog: ConnectionLog?,
    isLoading: Boolean,
    allowPreparingRecoveryTap: Boolean,
    error: String?,
    onConnectClick: () -> Unit,
    onServersClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onRetryServers: () -> Unit,
    onErrorAction: (ErrorAction) -> Unit,
    onFixPermissions: () -> Unit,
    onOpenAccountWebsite: () -> Unit,
    onQuickConnect: (Server) -> Unit,
    onOpenVpnSettings: () -> Unit,
) {
    val context = LocalContext.current
    val colors = DradeDexTheme.extendedColors
    var showLog by remember { mutableStateOf(false) }

    if (showLog) {
        Dialog(onDismissRequest = { showLog = false }) {
            Card(modifier = Modifier.fillMaxWidth().height(480.dp), shape = VpnShapes.bottomSheet) {
                ConnectionLogViewer(connectionLogEntries, currentConnectionLog, onClose = { showLog = false })
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(VpnGradients.screenBackground)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Plan badge (opens the web account) and settings.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 24.dp, end = 8.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val plan = userInfo?.plan
            val traffic = dashboard?.traffic
            Text(
                text = buildString {
                    append(plan?.displayName ?: "…")
                    if (traffic != null && !traffic.isUnlimited) {
                        append(" · %.1f / %.0f GB".format(traffic.usedGb, traffic.limitGb))
                    }
                },
                modifier = Modifier
                    .clip(VpnShapes.badge)
                    .clickable(onClick = onOpenAccountWebsite)
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .testTag("home_plan_badge"),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onSettingsClick, modifier = Modifier.testTag("home_settings")) {
                Icon(Icons.Default.Settings, contentDescription = "Settings")
            }
        }

        if (vpnState is VpnState.Reconnecting && !vpnState.isPaused) {
            ReconnectingBanner(vpnState = vpnState, isOffline = vpnState.noNetwork)
        }

        Spacer(Modifier.height(32.dp))
        PowerButton(
            vpnState = vpnState,
            trustedState = trustedConnectionState,
            canDisconnect = allowPreparingRecoveryTap,
            onClick = onConnectClick,
        )
        Spacer(Modifier.height(24.dp))
        StatusSection(
            vpnState = vpnState,
            trustedState = trustedConnectionState,
            showResetHint = allowPreparingRecoveryTap,
            onOpenVpnSettings = onOpenVpnSettings,
        )
        if (vpnState is VpnState.Connected) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = "↑ ${formatSpeed(trafficStats.uploadSpeed)}   ↓ ${formatSpeed(trafficStats.downloadSpeed)}",
                color = colors.textTertiary,
                fontSize = 12.sp,
                modifier = Modifier.testTag("home_traffic"),
            )
        }
        Spacer(Modifier.height(32.dp))

        ServerInfoSection(
            server = selectedServer,
            isConnected = vpnState is VpnState.Connected,
            isConnecting = vpnState is VpnState.Connecting,
            isSwitching = trustedConnectionState is TrustedConnectionState.Switching,
            subtitle = connectedBackendAddress,
            onClick = onServersClick,
        )
        Spacer(Modifier.height(16.dp))

        if (vpnState is VpnState.Error) {
            ErrorSection(
                vpnState = vpnState,
                onErrorAction = onErrorAction,
                onShowLog = { showLog = true },
                context = context,
                isConnecting = trustedConnectionState is TrustedConnectionState.Connecting,
            )
        } else if (error != null) {
            Text(
                text = error,
                color = colors.vpnError,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 24.dp).testTag("home_error_text"),
            )
            TextButton(onClick = onRetryServers) { Text("Retry") }
        }

        if (vpnState is VpnState.Disconnected || vpnState is VpnState.Error) {
            if (quickConnectServers.isNotEmpty()) {
                Text(
                    text = "Quick connect",
                    modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
                    color = colors.textTertiary,
                    fontSize = 12.sp,
                )
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    quickConnectServers.forEach { server ->
                        Text(
                            text = "${server.flagEmoji} ${server.country}",
                            modifier = Modifier
                                .clip(VpnShapes.circle)
                                .background(MaterialTheme.colorScheme.surfaceContainerLow)
                                .clickable { onQuickConnect(server) }
                                .padding(horizontal = 14.dp, vertical = 8.dp)
                                .testTag("home_quick_connect_${server.countryCode}"),
                            fontSize = 13.sp,
                        )
                    }
                }
            } else if (isLoading) {
                Text(text = "Loading servers…", color = colors.textTertiary, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** Bytes per second as B/s, KB/s or MB/s. */
private fun formatSpeed(bytesPerSecond: Long): String = when {
    bytesPerSecond >= 1_000_000 -> "%.1f MB/s".format(bytesPerSecond / 1_000_000.0)
    bytesPerSecond >= 1_000 -> "%.0f KB/s".format(bytesPerSecond / 1_000.0)
    else -> "$bytesPerSecond B/s"
}
