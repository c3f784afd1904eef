package pro.dradedex.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.dradedex.app.domain.model.ErrorAction
import pro.dradedex.app.domain.model.VpnError
import pro.dradedex.app.ui.theme.DradeDexTheme

/**
 * Banner for service-pause states: access is paused until a condition
 * clears (new billing cycle, a device freed, the plan renewed).
 *
 * Rendered as a rounded surface with a warm amber accent, a large pause
 * icon, title/subtitle/hint copy, an optional quota bar for
 * [VpnError.QuotaExceeded], a "View account" button and, when
 * [VpnError.canRetry] is true, a secondary "Retry" button.
 *
 * @param error The service-pause [VpnError] to render.
 * @param onAction Called with [ErrorAction.VIEW_ACCOUNT] when the account
 *   button is tapped, or [ErrorAction.RETRY] for the "Retry" button.
 *   Defaults to no-op.
 */
@Composable
fun ServicePausedCard(
    error: VpnError,
    onAction: (ErrorAction) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // Keyed on error so the copy is rebuilt only when a different error is passed; recompositions
    // with the same error reuse the cached texts.
    val texts = remember(error) { error.servicePausedTextsFor() }

    // Warm amber accent; a paused service is not an error.
    val accent = Color(0xFFFFB74D)

    // The border and the surface take the same 12 dp corner shape; if they differ, the outline no
    // longer follows the tinted background.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, accent.copy(alpha = 0.3f), RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        color = accent.copy(alpha = 0.1f),
        tonalElevation = 0.dp,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Decorative only; the title text gives screen readers the state.
            Icon(
                Icons.Filled.PauseCircle,
                contentDescription = null,
                tint = accent,
                modifier = Modifier.size(34.dp),
            )
            Text(
                text = texts.title,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                color = colors.onSurface,
                textAlign = TextAlign.Center,
            )
            // Subtitle and hint are skipped rather than drawn empty, so spacedBy does not leave a
            // blank 10 dp gap for them.
            if (texts.subtitle.isNotEmpty()) {
                Text(
                    text = texts.subtitle,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    color = colors.onSurface.copy(alpha = 0.88f),
                    textAlign = TextAlign.Center,
                )
            }
            // Optional quota bar — only for QuotaExceeded with a known cap.
            if (error is VpnError.QuotaExceeded && error.limitGb > 0f) {
                // Passes the raw GB values; the bar formats the label itself with formatGb, so the
                // numbers match the subtitle copy.
                NeutralProgressBar(
                    usedGb = error.usedGb,
                    limitGb = error.limitGb,
                    color = accent,
                )
            }
            if (texts.hint.isNotEmpty()) {
                Text(
                    text = texts.hint,
                    fontSize = 12.sp,
                    color = colors.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
            // Primary CTA — hands VIEW_ACCOUNT to the host.
            Button(
                onClick = { onAction(ErrorAction.VIEW_ACCOUNT) },
                modifier = Modifier.defaultMinSize(minHeight = 34.dp),
                shape = RoundedCornerShape(50),
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                    containerColor = colors.primary,
                    contentColor = colors.onPrimary,
                ),
                contentPadding = PaddingValues(
                    horizontal = 22.dp,
                    vertical = 10.dp,
                ),
            ) { Text("View account", style = MaterialTheme.typography.labelMedium) }

            // Secondary "Retry" for retryable pause states — hands RETRY to the host.
            if (error.canRetry) {
                // Drawn below the primary button in the accent tint, so "View account" stays the
                // main action and "Retry" appears only when error.canRetry is true.
                Button(
                    onClick = { onAction(ErrorAction.RETRY) },
                    modifier = Modifier.defaultMinSize(minHeight = 32.dp),
                    shape = RoundedCornerShape(50),
                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                        containerColor = accent.copy(alpha = 0.12f),
                        contentColor = accent,
                    ),
                    contentPadding = PaddingValues(
                        horizontal = 18.dp,
                        vertical = 8.dp,
                    ),
                ) { Text("Retry", style = MaterialTheme.typography.labelMedium) }
            }
        }
    }
}

/**
 * Copy for a service-pause [VpnError].
 * [subtitle] and [hint] are not rendered when empty.
 */
private data class ServicePausedTexts(
    val title: String,
    val subtitle: String,
    val hint: String,
)

/**
 * Picks the card copy for a [VpnError]. QuotaExceeded, DeviceLimitExceeded
 * and SubscriptionExpired get their own lines, using their data fields when
 * present; any other error gets the generic paused copy.
 */
private fun VpnError.servicePausedTextsFor(): ServicePausedTexts = when (this) {
    is VpnError.QuotaExceeded -> ServicePausedTexts(
        title = "Service paused",
        subtitle = if (limitGb > 0f) {
            "Traffic limit reached (${formatGb(usedGb)} / ${formatGb(limitGb)} GB)."
        } else {
            "Traffic limit reached."
        },
        hint = "Access will resume at the start of the next cycle.",
    )
    is VpnError.DeviceLimitExceeded -> ServicePausedTexts(
        title = "Device limit reached",
        subtitle = "Too many active devices for this account.",
        hint = "Finish a VPN session on another device, then try again.",
    )
    is VpnError.SubscriptionExpired -> ServicePausedTexts(
        title = "Service paused",
        subtitle = if (expiredAt.isNotEmpty()) {
            "Plan period ended (${expiredAt})."
        } else {
            "Plan period ended."
        },
        hint = "See details and next steps in your account.",
    )
    else -> ServicePausedTexts(
        title = "Service paused",
        subtitle = "Access to the VPN is temporarily paused.",
        hint = "See details in your account.",
    )
}

/**
 * Format a GB value for display: one decimal place under 10 GB
 * (0.3 / 2.5), none at and above 10 (45 / 100).
 */
private fun formatGb(value: Float): String =
    if (value >= 10f) "%.0f".format(value) else "%.1f".format(value)

/**
 * Minimal neutral progress bar for the quota pause: a rounded track with an
 * animated fill ([animateFloatAsState] + `tween(600)`), followed by a
 * "used / limit GB" label and the percentage.
 */
@Composable
private fun NeutralProgressBar(
    /** Used GB — drives the filled fraction so the bar agrees with the "8.2 / 10 GB" label. */
    usedGb: Float,
    limitGb: Float,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val v = when {
        // Clamped so over-quota usage fills the bar exactly and never draws past the track; e.g.
        // 12 / 10 GB gives 1.0 and the label reads 100%. The caller only shows the bar when
        // limitGb > 0, so the else branch is a guard against division by zero.
        limitGb > 0f -> (usedGb / limitGb).coerceIn(0f, 1f)
        else -> 1f
    }
    // The animation starts from the first target on first composition, so the bar does not fill in
    // on entry; it only animates when usage changes while the card is shown.
    val animatedV by animateFloatAsState(
        targetValue = v,
        animationSpec = tween(durationMillis = 600),
        label = "service_paused_progress",
    )
    val trackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
    // Bar on top, label row below it.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
        ) {
            // Read inside the draw scope so the fill width follows the measured width of the
            // canvas.
            val w = size.width
            val h = size.height
            // Radius is half the height so both ends are fully round; the fill reuses it so its
            // leading edge matches the track's ends.
            val cornerRadius = CornerRadius(h / 2, h / 2)
            drawRoundRect(
                color = trackColor,
                size = Size(w, h),
                cornerRadius = cornerRadius,
            )
            // Skips the fill at zero, because a zero-width rect with a corner radius still leaves
            // a sliver at the left edge.
            if (animatedV > 0f) {
                drawRoundRect(
                    color = color,
                    size = Size(w * animatedV, h),
                    cornerRadius = cornerRadius,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Same formatting as the QuotaExceeded subtitle, e.g. 8.2 and 10 give "8.2 / 10 GB".
            Text(
                text = "${formatGb(usedGb)} / ${formatGb(limitGb)} GB",
                style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = "${(v * 100).toInt()}%",
                style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Quota case with a known cap, which shows the progress bar at 82%.
 */
@Preview(showBackground = true)
@Composable
private fun ServicePausedQuotaPreview() {
    DradeDexTheme {
        ServicePausedCard(
            error = VpnError.QuotaExceeded(
                usedGb = 8.2f,
                limitGb = 10f,
            ),
        )
    }
}

/**
 * DeviceLimitExceeded can be retried, so this preview also shows the secondary Retry button.
 */
@Preview(showBackground = true)
@Composable
private fun ServicePausedDeviceLimitPreview() {
    DradeDexTheme {
        ServicePausedCard(
            error = VpnError.DeviceLimitExceeded(),
        )
    }
}

/**
 * Non-empty expiredAt, so the subtitle includes the date in parentheses.
 */
@Preview(showBackground = true)
@Composable
private fun ServicePausedExpiredPreview() {
    DradeDexTheme {
        ServicePausedCard(
            error = VpnError.SubscriptionExpired(
                expiredAt = "2026-06-01",
            ),
        )
    }
}
