/*
 * Renders a rounded card for a connection in limited-speed mode, with a header row (icon and
 * title), a usage summary, the current speed and a pill-shaped button that forwards taps to
 * onClick. The summary line comes from summaryText, which picks between a used-of-limit figure and
 * a generic message depending on whether limitGb is positive. A single fixed accent colour, at
 * different alphas, ties the border, background, icon, speed line and button together. The primary
 * text takes onSurface from the theme, so it follows light and dark themes.
 */
package pro.dradedex.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import pro.dradedex.app.R
import pro.dradedex.app.ui.theme.DradeDexTheme

/**
 * Banner shown while the connection runs in limited-speed mode.
 */
@Composable
fun ThrottledBanner(
    planName: String,
    usedGb: Float,
    limitGb: Float,
    modifier: Modifier = Modifier,
    currentSpeed: String = "Up to 1 Mbps",
    onClick: () -> Unit = {},
) {
    // One accent colour feeds every tinted element: 25% alpha for the border, 8% for the
    // background, and full strength for the icon, speed text and button container.
    val accent = Color(0xFFFFB74D)
    val cs = MaterialTheme.colorScheme
    // The border uses the same 12dp shape as the Surface so the outline follows the rounded
    // corners. A tonalElevation of 0 keeps the background at just the accent tint.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, accent.copy(alpha = 0.25f), RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        color = accent.copy(alpha = 0.08f),
        tonalElevation = 0.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // contentDescription is null because the title text beside the icon carries the
                // meaning.
                Icon(
                    painter = painterResource(R.drawable.ic_tortoise),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = accent,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "Connected · limited speed",
                    color = cs.onSurface,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The 0.82 alpha on onSurface makes the summary read as secondary to the title.
            Text(
                text = summaryText(planName, usedGb, limitGb),
                color = cs.onSurface.copy(alpha = 0.82f),
                fontSize = 12.sp,
            )
            Text(
                text = "Current speed: $currentSpeed",
                color = accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
            // RoundedCornerShape(50) sets each corner to 50 percent of the size, which gives a
            // fully rounded pill.
            Button(
                onClick = onClick,
                shape = RoundedCornerShape(50),
                contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = accent,
                    contentColor = Color.White,
                ),
                modifier = Modifier.defaultMinSize(minHeight = 32.dp),
            ) { }
        }
    }
}

/**
 * A limitGb of zero, a negative value or NaN fails the > 0f test and falls back to the generic
 * message. Locale.US keeps the decimal point fixed, so usedGb 3.46 with limitGb 5 on plan "Basic"
 * gives "3.5 / 5 GB · plan Basic" on any device.
 */
private fun summaryText(planName: String, usedGb: Float, limitGb: Float): String =
    if (limitGb > 0f) {
        String.format(Locale.US, "%.1f / %.0f GB · plan %s", usedGb, limitGb, planName)
    } else {
        "Limited-speed mode is active · plan $planName"
    }

// ── Previews ────────────────────────────────────────────────────────────────

@PreviewLightDark
@Composable
private fun ThrottledBannerFreePreview() {
    DradeDexTheme {
    }
}

@PreviewLightDark
@Composable
private fun ThrottledBannerUnlimitedPreview() {
    DradeDexTheme {
    }
}
