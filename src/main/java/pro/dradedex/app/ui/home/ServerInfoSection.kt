/*
 * Draws a tappable card showing the selected server and the connection state, and passes every tap
 * to onClick. A null server gives an automatic-selection layout. A non-null server shows its flag,
 * a location label and a status line. The flags only pick colours and text: isConnected tints the
 * borders, and the status line is chosen in priority order. Beyond the border animation no state
 * is kept here, so the caller owns every flag and triggers recomposition.
 */
package pro.dradedex.app.ui.home

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.ui.theme.DradeDexTheme
import pro.dradedex.app.ui.theme.VpnShapes

// ── Server Info Section ───────────────────────────────────────────────────────

@Composable
fun ServerInfoSection(
    server: Server?,
    isConnected: Boolean,
    isConnecting: Boolean = false,
    isSwitching: Boolean = false,
    subtitle: String?,
    onClick: () -> Unit,
) {
    val extendedColors = DradeDexTheme.extendedColors
    val colorScheme = MaterialTheme.colorScheme

    // When isConnected flips, the outer border fades over 400 ms between the connected tint and a
    // faint outline instead of jumping.
    val borderColor by animateColorAsState(
        targetValue = if (isConnected) extendedColors.connected.copy(alpha = 0.35f) else colorScheme.outlineVariant.copy(alpha = 0.18f),
        animationSpec = tween(durationMillis = 400),
        label = "serverCardBorder",
    )

    // Modifier order matters. The first padding lies outside the clip, background and click area,
    // so the 24 dp margin ignores taps. The last padding lies inside, so the whole card surface is
    // clickable. indication = null removes the press ripple, and the remembered interaction source
    // keeps one instance across recompositions.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .clip(VpnShapes.serverCard)
            .background(colorScheme.surfaceContainerLow)
            .border(1.dp, borderColor, VpnShapes.serverCard)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (server != null) {
            // Selected server
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(colorScheme.surfaceContainer)
                    .border(
                        1.5.dp,
                        if (isConnected) extendedColors.connected.copy(alpha = 0.3f) else colorScheme.outlineVariant.copy(alpha = 0.15f),
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = server.flagEmoji, fontSize = 22.sp)
            }
            Spacer(modifier = Modifier.width(14.dp))
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                // Only the country is shown when the city is blank or equals the country ignoring
                // case, avoiding "Singapore, Singapore". Otherwise the country comes first, so
                // country "France" and city "Paris" give "France, Paris".
                val locationName = if (server.city.isBlank()) server.country
                else if (server.city.equals(server.country, ignoreCase = true)) server.country
                else "${server.country}, ${server.city}"
                Text(
                    text = locationName,
                    color = colorScheme.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(2.dp))
                // The first matching case wins, so switching overrides a live connection. A
                // connected card with a subtitle of "" or null falls through to "Connected".
                Text(
                    text = when {
                        isSwitching -> "Switching server\u2026"
                        // The contract of isNullOrBlank smart-casts subtitle to a non-null String,
                        // so it can be returned directly.
                        isConnected && !subtitle.isNullOrBlank() -> subtitle
                        isConnected -> "Connected"
                        isConnecting -> "Connecting..."
                        else -> "Tap to change"
                    },
                    color = extendedColors.textTertiary,
                    fontSize = 12.sp,
                )
            }
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = "Change server",
                modifier = Modifier.size(22.dp),
                tint = extendedColors.textTertiary,
            )
        } else {
            // Auto mode
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(colorScheme.primary.copy(alpha = 0.1f))
                    .border(
                        1.5.dp,
                        if (isConnected) extendedColors.connected.copy(alpha = 0.3f) else colorScheme.primary.copy(alpha = 0.2f),
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // With a null contentDescription, screen readers skip the decorative bolt and rely
                // on the "Auto (Fastest)" text beside it.
                Icon(
                    imageVector = Icons.Rounded.Bolt,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = colorScheme.primary,
                )
            }
            Spacer(modifier = Modifier.width(14.dp))
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Auto (Fastest)",
                    color = colorScheme.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(2.dp))
                // In automatic mode only isConnecting changes this line, turning it into
                // primary-tinted progress text. This branch never reads isSwitching or subtitle,
                // and isConnected affects only the borders.
                Text(
                    text = if (isConnecting) "Selecting best server\u2026" else "Best available server",
                    color = if (isConnecting) colorScheme.primary.copy(alpha = 0.7f) else extendedColors.textTertiary,
                    fontSize = 12.sp,
                )
            }
            // The arrow matches the selected-server branch, so both modes keep the same width
            // split and the same "Change server" accessibility label.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = "Change server",
                modifier = Modifier.size(22.dp),
                tint = extendedColors.textTertiary,
            )
        }
    }
}
