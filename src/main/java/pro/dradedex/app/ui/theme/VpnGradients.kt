/*
 * Builds the app's gradient brushes from theme color constants. Each getter is composable and
 * creates a new Brush on every read. Linear brushes use infinite end offsets, which Compose
 * resolves to the size of the drawn area. Status brushes fade a status color radially to
 * transparent, while screenBackground, surfaceOverlay and bottomFade follow the system dark
 * setting or the Material color scheme.
 */
package pro.dradedex.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object VpnGradients {
    val primary: Brush
        /**
         * The infinite end resolves to the bottom-right corner, so the gradient runs diagonally
         * across whatever size it fills.
         */
        @Composable get() = Brush.linearGradient(
            colors = listOf(NavyPrimary, NavyPrimaryDark),
            start = Offset(0f, 0f),
            end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
        )

    val primarySoft: Brush
        @Composable get() = Brush.verticalGradient(
            colors = listOf(NavyPrimary.copy(alpha = 0.12f), Color.Transparent)
        )

    val accent: Brush
        @Composable get() = Brush.linearGradient(
            colors = listOf(BlueSecondary, BlueSecondaryDark),
            start = Offset(0f, 0f),
            end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
        )

    val connected: Brush
        /**
         * Three stops keep a faint band partway out before clearing: alpha 0.25, then 0.05, then
         * zero.
         */
        @Composable get() = Brush.radialGradient(
            colors = listOf(
                VpnConnected.copy(alpha = 0.25f),
                VpnConnected.copy(alpha = 0.05f),
                Color.Transparent
            )
        )

    val connecting: Brush
        @Composable get() = Brush.radialGradient(
            colors = listOf(
                VpnConnecting.copy(alpha = 0.2f),
                VpnConnecting.copy(alpha = 0.05f),
                Color.Transparent
            )
        )

    val disconnected: Brush
        @Composable get() = Brush.radialGradient(
            colors = listOf(
                VpnDisconnected.copy(alpha = 0.1f),
                Color.Transparent
            )
        )

    val darkBackground: Brush
        @Composable get() = Brush.verticalGradient(
            colors = listOf(DarkBackground, DarkSurfaceContainerLow, DarkBackground)
        )

    val screenBackground: Brush
        @Composable get() {
            // Chooses by the system dark setting rather than by the MaterialTheme scheme, and
            // reuses darkBackground for the dark case.
            return if (isSystemInDarkTheme()) {
                darkBackground
            } else {
                Brush.verticalGradient(
                    colors = listOf(LightBackground, LightSurfaceContainerLow, LightBackground)
                )
            }
        }

    val heroBackdrop: Brush
        @Composable get() = Brush.verticalGradient(
            colors = listOf(
                NavyPrimary.copy(alpha = 0.06f),
                Color.Transparent
            )
        )

    val premium: Brush
        /**
         * An end y of zero keeps this horizontal, and gold at both ends around a different middle
         * literal makes it symmetric.
         */
        @Composable get() = Brush.linearGradient(
            colors = listOf(PremiumGold, Color(0xFFFFD54F), PremiumGold),
            start = Offset(0f, 0f),
            end = Offset(Float.POSITIVE_INFINITY, 0f)
        )

    val bottomFade: Brush
        @Composable get() {
            // Reads the current scheme's background so the fade ends nearly opaque, at 0.95, in
            // that color.
            val bg = MaterialTheme.colorScheme.background
            return Brush.verticalGradient(
                colors = listOf(
                    Color.Transparent,
                    bg.copy(alpha = 0.95f)
                )
            )
        }

    val surfaceOverlay: Brush
        @Composable get() {
            // White on dark and black on light, at 3% alpha, gives a faint tint that stands out
            // against either background.
            val color = if (isSystemInDarkTheme()) Color.White else Color.Black
            return Brush.verticalGradient(
                colors = listOf(
                    color.copy(alpha = 0.03f),
                    Color.Transparent
                )
            )
        }
}
