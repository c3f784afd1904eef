/*
 * Renders the settings screen as a vertically scrolling column of card sections: protocol choice,
 * a bypass section, battery and always-on VPN, a debug log, and about and support rows.
 * SettingsScreen keeps only UI state: whether the log dialog is open and a cached
 * battery-optimization flag. The chosen protocol comes in as a parameter and changes go out
 * through callbacks, so the caller must recompose with the new value before the radio selection
 * moves. The battery flag is read from PowerManager at first composition, on every resume and
 * after each tap. SettingsSection frames each group, ClickableSettingItem builds its tappable rows
 * and SettingDivider separates them.
 */
package pro.dradedex.app.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.LifecycleResumeEffect
import io.nekohasekai.sfa.BuildConfig
import pro.dradedex.app.domain.model.ConnectionLog
import pro.dradedex.app.domain.model.ConnectionLogEntry
import pro.dradedex.app.ui.components.ConnectionLogViewer
import pro.dradedex.app.ui.support.SupportChatConfig
import pro.dradedex.app.ui.support.SupportChatLauncher
import pro.dradedex.app.ui.theme.VpnDimens
import pro.dradedex.app.ui.theme.VpnGradients
import pro.dradedex.app.ui.theme.DradeDexTheme
import pro.dradedex.app.ui.theme.VpnShapes

/**
 * Hosts every settings section; protocol selection, the always-on VPN shortcut and the support
 * fallback are handed back to the caller through the lambda parameters, while battery and link
 * intents are started directly from the composable's Context.
 */
@Composable
fun SettingsScreen(
    settings: AppSettings,
    onSettingChange: (String, Boolean) -> Unit,
    useXrayCore: Boolean = false,
    hasAntiDpiConfig: Boolean = false,
    onXrayCoreChange: (Boolean) -> Unit = {},
    preferredProtocol: String = "hysteria2-lb",
    onProtocolChange: (String) -> Unit = {},
    connectionLogEntries: List<ConnectionLogEntry> = emptyList(),
    connectionLog: ConnectionLog? = null,
    onOpenSupportFallback: (() -> Unit)? = null,
    onOpenAlwaysOnVpnSettings: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Extended theme colors supply the connecting and connected tints that mark the battery state
    // and the debug section.
    val ext = DradeDexTheme.extendedColors
    val context = LocalContext.current
    // Local UI state only; the log dialog is shown while this is true and both the dialog's
    // dismiss request and the viewer's close button reset it.
    var showConnectionLog by remember { mutableStateOf(false) }

    // Battery optimization status
    val powerManager = remember { context.getSystemService(Context.POWER_SERVICE) as PowerManager }
    // The PowerManager call returns true when the app is exempt, so the value is inverted: exempt
    // gives false, which selects the connected tint and the "Unrestricted" subtitle.
    var isBatteryOptimized by remember {
        mutableStateOf(!powerManager.isIgnoringBatteryOptimizations(context.packageName))
    }
    // Refresh in onResume (after user returns from system battery dialog); onPause is only a safe no-op.
    LifecycleResumeEffect(Unit) {
        // The Unit key means recomposition never restarts this effect, so the check runs once per
        // ON_RESUME, including on return from the system dialog opened below.
        isBatteryOptimized = !powerManager.isIgnoringBatteryOptimizations(context.packageName)
        onPauseOrDispose { }
    }

    // Composed ahead of the main column but drawn in its own window, so it overlays the whole
    // screen while the flag is set.
    if (showConnectionLog) {
        Dialog(onDismissRequest = { showConnectionLog = false }) {
            // A fixed 480dp height gives the log viewer a bounded area to lay out and scroll in,
            // rather than growing with the number of entries.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(480.dp),
                shape = VpnShapes.bottomSheet
            ) {
                // Receives both the entry list and the optional log object unchanged from
                // SettingsScreen's parameters.
                ConnectionLogViewer(
                    connectionLogEntries,
                    connectionLog,
                    onClose = { showConnectionLog = false }
                )
            }
        }
    }

    // Background comes before verticalScroll, so the gradient fills the fixed viewport and does
    // not scroll; padding comes after it, so the spacing sits inside the scrolled content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(VpnGradients.screenBackground)
            .verticalScroll(rememberScrollState())
            .padding(VpnDimens.spacing)
    ) {
        // Preferred protocol
        val protocolOptions = remember {
            // Built once per composition through remember; each id is the value compared against
            // preferredProtocol and passed to onProtocolChange.
            listOf(
                ProtocolOption("hysteria2-lb", "Hysteria2", "Fast \u2014 optimized for speed", Icons.Default.Speed),
                ProtocolOption("vless-lb", "VLESS Reality", "Stealth \u2014 bypasses DPI", Icons.Default.VisibilityOff),
                ProtocolOption("auto", "Auto", "Automatic protocol selection", Icons.Default.SwapHoriz)
            )
        }
        SettingsSection(
            title = "Protocol",
            icon = Icons.Default.Visibility,
            iconColor = MaterialTheme.colorScheme.primary
        ) {
            // selectableGroup marks the rows as a single-choice set for accessibility services,
            // working with the selectable modifier on each row.
            Column(modifier = Modifier.selectableGroup()) {
                // A row is selected only when its id equals preferredProtocol exactly; the default
                // "hysteria2-lb" selects the first row, and an unknown value leaves every row
                // unselected.
                protocolOptions.forEachIndexed { index, option ->
                    val isSelected = preferredProtocol == option.id
                    // The whole row and its RadioButton both call onProtocolChange with the same
                    // id, so a tap on either has the same effect; neither changes the selection
                    // locally.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = isSelected,
                                onClick = { onProtocolChange(option.id) }
                            )
                            .padding(VpnDimens.listItemPadding),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The circle tint tracks selection: primary at 12% alpha when selected,
                        // outline at 8% alpha otherwise, with the icon tinted to match.
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(
                                    if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                                    else MaterialTheme.colorScheme.outline.copy(alpha = 0.08f)
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                option.icon,
                                null,
                                Modifier.size(VpnDimens.iconSizeSm),
                                if (isSelected) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        Spacer(Modifier.width(VpnDimens.spacingMd))
                        // weight(1f) makes the label column take the free width, which pushes the
                        // RadioButton to the end of the row.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(option.label, style = MaterialTheme.typography.bodyLarge)
                            Text(
                                option.description,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        RadioButton(
                            selected = isSelected,
                            onClick = { onProtocolChange(option.id) },
                            colors = RadioButtonDefaults.colors(
                                selectedColor = MaterialTheme.colorScheme.primary
                            )
                        )
                    }
                    // Divider between options (not after last)
                    if (index < protocolOptions.lastIndex) {
                        // With three options lastIndex is 2, so dividers appear after indexes 0
                        // and 1 only.
                        SettingDivider()
                    }
                }
            }
        }

        Spacer(Modifier.height(VpnDimens.spacingMd))

        BypassSection()

        Spacer(Modifier.height(VpnDimens.spacingMd))

        // Battery optimization
        SettingsSection(
            title = "Battery",
            icon = Icons.Default.BatteryChargingFull,
            iconColor = if (isBatteryOptimized) ext.connecting else ext.connected
        ) {
            // Both the row tint and the subtitle flip on isBatteryOptimized, so the row shows
            // whether the app is currently restricted.
            ClickableSettingItem(
                icon = Icons.Default.BatteryChargingFull,
                iconColor = if (isBatteryOptimized) ext.connecting.copy(alpha = 0.12f) else ext.connected.copy(alpha = 0.12f),
                title = "Battery optimization",
                subtitle = if (isBatteryOptimized)
                    "Tap to disable \u2014 OS may stop VPN in background"
                else
                    "Unrestricted \u2014 less likely for OEM to freeze VPN in background",
                onClick = {
                    if (isBatteryOptimized) {
                        // A tap only starts an intent while the app is still optimized; when it is
                        // already exempt the click just re-reads the flag.
                        try {
                            // The request action needs the app's own package as a "package:" URI
                            // so the system dialog targets this app.
                            val uri = Uri.parse("package:${context.packageName}")
                            // startActivity can throw, for example ActivityNotFoundException when
                            // no activity handles the action, which sends control to the fallback
                            // below.
                            context.startActivity(
                                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri)
                            )
                        } catch (e: Exception) {
                            // Fall back to the battery optimization settings list.
                            try {
                                // Opens the general list of battery-optimization settings, where
                                // the user must find the app by hand; if this also throws, the tap
                                // has no visible effect.
                                context.startActivity(
                                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                                )
                            } catch (_: Exception) {
                                // Ignored
                            }
                        }
                    }
                    isBatteryOptimized = !powerManager.isIgnoringBatteryOptimizations(context.packageName)
                }
            )
            // The immediate re-read below reflects the state at tap time; a change the user makes
            // in the system dialog is picked up by the resume effect when they return.
            SettingDivider()
            // Always-on VPN explanation
            ClickableSettingItem(
                icon = Icons.Default.Shield,
                iconColor = ext.connecting.copy(alpha = 0.12f),
                title = "Always-on VPN",
                subtitle = "Optional. Helps the phone restart VPN if the system stops it. Open system VPN settings to enable — not required for everyday use.",
                onClick = onOpenAlwaysOnVpnSettings
            )
        }

        Spacer(Modifier.height(VpnDimens.spacingMd))

        // Debug / Connection log
        SettingsSection(title = "Debug", icon = Icons.Default.BugReport, iconColor = ext.connecting) {
            // The subtitle counts the entries passed in, for example five entries give "5
            // entries", and an empty list gives the placeholder text.
            ClickableSettingItem(
                icon = Icons.Default.BugReport,
                iconColor = ext.connecting.copy(alpha = 0.12f),
                title = "Debug Log",
                subtitle = if (connectionLogEntries.isNotEmpty()) "${connectionLogEntries.size} entries" else "No log entries yet",
                onClick = { showConnectionLog = true }
            )
        }

        Spacer(Modifier.height(VpnDimens.spacingMd))

        // About
        SettingsSection(title = "About", icon = Icons.Default.Info, iconColor = MaterialTheme.colorScheme.outline) {
            // The subtitle shows the build's version name; the empty onClick makes the row
            // display-only, though it still reacts visually to taps.
            ClickableSettingItem(
                icon = Icons.Default.Info,
                iconColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
                title = "App version",
                subtitle = BuildConfig.VERSION_NAME,
                onClick = {}
            )
            SettingDivider()
            // Opens the privacy page with an ACTION_VIEW intent, handled by whatever app on the
            // device accepts web links.
            ClickableSettingItem(
                icon = Icons.Default.Policy,
                iconColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.08f),
                title = "Privacy policy",
                subtitle = null,
                onClick = {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy"))
                    )
                }
            )
            SettingDivider()
            // Same pattern as the privacy row, with the terms page as the target.
            ClickableSettingItem(
                icon = Icons.Default.Policy,
                iconColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.08f),
                title = "Terms of service",
                subtitle = null,
                onClick = {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terms"))
                    )
                }
            )
            SettingDivider()
            // The subtitle depends on SupportChatConfig.enabled, showing chat wording when it is
            // true and an email address otherwise; the optional fallback lambda is passed through
            // to SupportChatLauncher.open unchanged.
            ClickableSettingItem(
                icon = Icons.Default.Email,
                iconColor = ext.connected.copy(alpha = 0.12f),
                title = "Support",
                subtitle = if (SupportChatConfig.enabled) "Chat with Acme support" else "support@app.example",
                onClick = {
                    SupportChatLauncher.open(context, onOpenSupportFallback)
                }
            )
        }

    }
}

/**
 * Hairline divider inset 56dp from the start edge, so the line does not run under the leading icon
 * column of the rows.
 */
@Composable
private fun SettingDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = 56.dp),
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
    )
}

/**
 * Draws a tinted icon and title above a rounded card and stacks the given rows inside it;
 * iconColor colors both the header icon and the title text.
 */
@Composable
private fun SettingsSection(
    title: String,
    icon: ImageVector = Icons.Default.Info,
    iconColor: Color = MaterialTheme.colorScheme.primary,
    content: @Composable () -> Unit
) {
    Column {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(bottom = VpnDimens.spacingSm)
        ) {
            Icon(icon, null, Modifier.size(VpnDimens.iconSizeSm), iconColor)
            Spacer(Modifier.width(VpnDimens.spacingSm))
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
                color = iconColor,
                fontWeight = FontWeight.SemiBold
            )
        }
        // The border uses the same serverCard shape as the card, so the 0.5dp outline follows its
        // rounded corners; the container is drawn at 70% alpha so the screen gradient shows
        // through.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    width = 0.5.dp,
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                    shape = VpnShapes.serverCard
                ),
            shape = VpnShapes.serverCard,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.7f)
            )
        ) {
            // Wrapping content in a Column stacks the rows vertically regardless of how many the
            // caller emits.
            Column { content() }
        }
    }
}

/**
 * Toggle row in which a tap anywhere on the row calls onCheckedChange with the inverse of checked,
 * while the Switch reports its own new value through the same callback.
 */
@Composable
private fun SwitchSettingItem(
    icon: ImageVector,
    iconColor: Color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
    iconTint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    title: String,
    subtitle: String?,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    warningColor: Boolean = false
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) }
            .padding(VpnDimens.listItemPadding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(iconColor),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, null, Modifier.size(VpnDimens.iconSizeSm), iconTint)
        }
        Spacer(Modifier.width(VpnDimens.spacingMd))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            // A null subtitle leaves out the second line entirely, so the row shrinks to the title
            // only.
            if (subtitle != null) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (warningColor && checked) MaterialTheme.colorScheme.error.copy(alpha = 0.8f)
                    else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // With warningColor the Switch uses error colors for its checked thumb and track, which
        // only show when checked is true; otherwise it uses the default palette.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = if (warningColor) SwitchDefaults.colors(
                checkedThumbColor = MaterialTheme.colorScheme.error,
                checkedTrackColor = MaterialTheme.colorScheme.error.copy(alpha = 0.3f)
            ) else SwitchDefaults.colors()
        )
    }
}

/**
 * Tappable row with a tinted icon circle, a title, an optional subtitle and a trailing chevron;
 * the whole row is the click target for onClick.
 */
@Composable
private fun ClickableSettingItem(
    icon: ImageVector,
    iconColor: Color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
    title: String,
    subtitle: String?,
    onClick: () -> Unit
) {
    // clickable sits before padding, so the touch area and ripple cover the padded edges of the
    // row as well.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(VpnDimens.listItemPadding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(iconColor),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, null, Modifier.size(VpnDimens.iconSizeSm), MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.width(VpnDimens.spacingMd))
        // weight(1f) gives the text the remaining width, keeping the chevron pinned at the end
        // even for long subtitles.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            if (subtitle != null) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        Icon(
            Icons.Default.ChevronRight,
            null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
        )
    }
}

/**
 * The preview passes only the two required arguments, so every other parameter takes its default:
 * protocol "hysteria2-lb", an empty log and no-op callbacks.
 */
@Preview(name = "Settings Screen", showBackground = true, backgroundColor = 0xFF0A0E1A, heightDp = 800)
@Composable
fun SettingsScreenPreview() {
    DradeDexTheme {
        SettingsScreen(
            settings = AppSettings(),
            onSettingChange = { _, _ -> }
        )
    }
}
