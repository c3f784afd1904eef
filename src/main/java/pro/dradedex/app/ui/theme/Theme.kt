package pro.dradedex.app.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// ═════════════════════════════════════════════════════════════════════════════
//  TEMA PRINCIPAL DRADEDEX — Suporte a dark mode e light mode
//
//  • Extended colors adaptativas por variante (dark/light)
// ═════════════════════════════════════════════════════════════════════════════

// ── Dark Color Scheme ────────────────────────────────────────────────────────
private val DarkColorScheme = darkColorScheme(
    // Primary
    primary = TealPrimary,
    onPrimary = TealOnPrimary,
    primaryContainer = TealPrimaryContainer,
    onPrimaryContainer = TealOnPrimaryContainer,
    inversePrimary = DarkInversePrimary,

    // Secondary
    secondary = BlueSecondary,
    onSecondary = BlueOnSecondary,
    secondaryContainer = BlueSecondaryContainer,
    onSecondaryContainer = BlueOnSecondaryContainer,

    // Tertiary
    tertiary = AmberTertiary,
    onTertiary = AmberOnTertiary,
    tertiaryContainer = AmberTertiaryContainer,
    onTertiaryContainer = AmberOnTertiaryContainer,

    // Background
    background = DarkBackground,
    onBackground = DarkOnBackground,

    // Surface
    surface = DarkSurface,
    onSurface = DarkOnSurface,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = DarkOnSurfaceVariant,

    // Surface tint & containers
    surfaceTint = DarkSurfaceTint,
    surfaceContainer = DarkSurfaceContainer,
    surfaceContainerHigh = DarkSurfaceContainerHigh,
    surfaceContainerHighest = DarkSurfaceContainerHighest,
    surfaceContainerLow = DarkSurfaceContainerLow,
    surfaceContainerLowest = DarkSurfaceContainerLowest,

    // Inverse
    inverseSurface = DarkInverseSurface,
    inverseOnSurface = DarkInverseOnSurface,

    // Error
    error = ErrorRed,
    onError = OnErrorDark,
    errorContainer = ErrorContainerDark,
    onErrorContainer = OnErrorContainerDark,

    // Outline
    outline = DarkOutline,
    outlineVariant = DarkOutlineVariant,

    // Scrim
    scrim = pro.dradedex.app.ui.theme.Scrim
)

// ── Light Color Scheme ───────────────────────────────────────────────────────
private val LightColorScheme = lightColorScheme(
    // Primary
    primary = TealPrimaryBrand,
    onPrimary = androidx.compose.ui.graphics.Color.White,
    primaryContainer = TealOnPrimaryContainer,
    onPrimaryContainer = TealPrimaryContainer,
    inversePrimary = TealPrimary,

    // Secondary
    secondary = BlueAccentBrand,
    onSecondary = androidx.compose.ui.graphics.Color.White,
    secondaryContainer = BlueOnSecondaryContainer,
    onSecondaryContainer = BlueSecondaryContainer,

    // Tertiary
    tertiary = AmberTertiaryContainer,
    onTertiary = androidx.compose.ui.graphics.Color.White,
    tertiaryContainer = AmberOnTertiaryContainer,
    onTertiaryContainer = AmberTertiaryContainer,

    // Background
    background = LightBackground,
    onBackground = LightOnBackground,

    // Surface
    surface = LightSurface,
    onSurface = LightOnSurface,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = LightOnSurfaceVariant,

    // Surface tint & containers
    surfaceTint = TealPrimaryBrand,
    surfaceContainer = LightSurfaceContainer,
    surfaceContainerHigh = LightSurfaceContainerHigh,
    surfaceContainerHighest = LightSurfaceContainerHighest,
    surfaceContainerLow = LightSurfaceContainerLow,
    surfaceContainerLowest = LightSurfaceContainerLowest,

    // Inverse (invertido em light mode — dark surface quando UI está light)
    inverseSurface = DarkBackground,
    inverseOnSurface = DarkOnBackground,

    // Error
    error = ErrorLight,
    onError = OnErrorLight,
    errorContainer = ErrorContainerLight,
    onErrorContainer = OnErrorContainerLight,

    // Outline
    outline = LightOutline,
    outlineVariant = LightOutlineVariant,

    // Scrim
    scrim = pro.dradedex.app.ui.theme.Scrim
)

// ── Extended Colors — Dark ───────────────────────────────────────────────────
private val DarkExtendedColors = ExtendedColors(
    // VPN Status
    vpnConnected = VpnConnected,
    vpnConnecting = VpnConnecting,
    vpnReconnecting = VpnReconnecting,
    vpnDisconnecting = VpnDisconnecting,
    vpnDisconnected = VpnDisconnected,
    vpnError = VpnError,

    // Server Loads
    serverLoadLow = ServerLoadLow,
    serverLoadMedium = ServerLoadMedium,
    serverLoadHigh = ServerLoadHigh,

    // Premium Accents
    premiumGold = PremiumGold,
    premiumGoldDark = PremiumGoldDark,

    // Plan Badges
    planFreeBg = PlanFreeBg,
    planFreeText = PlanFreeText,
    planBasicBg = PlanBasicBg,
    planBasicText = PlanBasicText,
    planPremiumBg = PlanPremiumBg,
    planPremiumText = PlanPremiumText,

    // Traffic Indicators
    uploadIndicator = UploadColor,
    downloadIndicator = DownloadColor,

    // Neutral tones
    latencyIndicator = Color(0xFF55556B),
    dividerColor = Color(0xFF3A3A5C),
    textMuted = Color(0xFF9090A8),
    shimmerBase = Color(0xFF151528),
    shimmerHighlight = Color(0xFF0E0E1E),
    inactiveIndicator = Color(0xFF3A3A5C),

    // Telegram
    telegramBrand = TelegramBlue,

    // Cards
    cardBackground = CardSurface,
    cardBorder = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.06f),

    // Gradientes
    gradientCardPremium = listOf(
        CardPremiumStart,
        CardPremiumMid,
        CardPremiumStart       // volta ao início
    ),
    gradientCardBasic = listOf(
        CardBasicStart,
        PlanBasicBg,
        CardBasicStart
    ),
    gradientCardFree = listOf(
        CardFreeStart,
        CardFreeMid,
        CardFreeEnd
    ),

    // Text on gradients (dark = brancos)
    onGradientDark = androidx.compose.ui.graphics.Color.White,
    onGradientLight = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.5f),

)

// ── Extended Colors — Light ──────────────────────────────────────────────────
private val LightExtendedColors = ExtendedColors(
    // VPN Status
    vpnConnected = VpnConnected,
    vpnConnecting = VpnConnecting,
    vpnReconnecting = VpnReconnecting,
    vpnDisconnecting = VpnDisconnecting,
    vpnDisconnected = VpnDisconnected,
    vpnError = VpnError,

    // Server Loads
    serverLoadLow = ServerLoadLow,
    serverLoadMedium = ServerLoadMedium,
    serverLoadHigh = ServerLoadHigh,

    // Premium Accent — gold dark in light mode
    premiumGold = PremiumGoldDark,
    premiumGoldDark = PremiumGoldDark,

    // Plan Badges
    planFreeBg = Color(0xFFE8E8F0),
    planFreeText = Color(0xFF666680),
    planBasicBg = Color(0xFFE0E0F0),
    planBasicText = Color(0xFF4A4A6A),
    planPremiumBg = Color(0xFFFFF3D0),
    planPremiumText = Color(0xFF8B6914),

    // Traffic Indicators
    uploadIndicator = TealPrimaryBrand,
    downloadIndicator = Color(0xFF388E3C),

    // Neutral tones
    latencyIndicator = Color(0xFF9090A0),
    dividerColor = Color(0xFFD0D0E0),
    textMuted = Color(0xFF808090),
    shimmerBase = Color(0xFFF0F0F8),
    shimmerHighlight = Color(0xFFE0E0F0),
    inactiveIndicator = Color(0xFFD0D0E0),

    // Telegram
    telegramBrand = TelegramBlue,

    // Cards
    cardBackground = CardSurfaceLight,
    cardBorder = Color.Black.copy(alpha = 0.08f),

    // Gradientes
    gradientCardPremium = listOf(
        CardPremiumStartLight,
        CardPremiumMidLight,
        CardPremiumStartLight   // volta
    ),
    gradientCardBasic = listOf(
        CardBasicStartLight,
        CardBasicMidLight,
        CardBasicStartLight
    ),
    gradientCardFree = listOf(
        CardFreeStartLight,
        CardFreeMidLight,
        CardFreeEndLight
    ),

    // Text on gradients (light = dark text)
    onGradientDark = Color(0xFF1A1A2E),
    onGradientLight = Color(0xFF1A1A2E).copy(alpha = 0.6f)

)

/**
 * A static local means that changing the provided value recomposes the whole subtree under the
 * provider, not just its readers. That is acceptable here because the value only changes when
 * darkTheme flips. The default is the dark set, so any composable read outside DradeDexTheme, such
 * as in a bare preview, gets dark extended colors even when the rest of the UI is light.
 */
val LocalExtendedColors = staticCompositionLocalOf { DarkExtendedColors }

// ═════════════════════════════════════════════════════════════════════════════
//  DRADEDEX THEME — Entry point da aplicação
//
//  Usage:
//  ────────────────────────────────────────────────────────────────────────────
//  DradeDexTheme(darkTheme = true) {
//      YourContent()
//  }
//  ────────────────────────────────────────────────────────────────────────────
//
//  Quando darkTheme não é especificado, segue a configuração do sistema.
// ═════════════════════════════════════════════════════════════════════════════
@Composable
fun DradeDexTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The color scheme and the extended colors are picked from the same flag, so Material colors
    // and the app-specific colors never mix variants. For example, darkTheme = false gives
    // LightColorScheme together with LightExtendedColors.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    // Several entries are shared by both variants, such as the VPN status, server load and
    // telegramBrand colors. Those look the same in either mode. Only the remaining entries differ
    // between the two sets.
    val extendedColors = if (darkTheme) DarkExtendedColors else LightExtendedColors

    // ── System UI — status bar & navigation bar ──────────────────────────
    val view = LocalView.current
    // Edit-mode views (layout previews) have no real window to style, so the system-bar setup is
    // skipped there. The cast below would also fail, because a preview context is not an Activity.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition. That keeps the window in step with
        // darkTheme on each recomposition instead of only the first one.
        SideEffect {
            // This assumes the view's context is the Activity itself. A ContextWrapper context,
            // for example from a themed wrapper, would throw ClassCastException here.
            val window = (view.context as Activity).window
            // Status bar — transparent para edge-to-edge
            window.statusBarColor = Color.Transparent.toArgb()
            // Both bars are made transparent, so content is drawn behind them. Layouts must handle
            // the system insets themselves, or the bars will overlap content.
            window.navigationBarColor = Color.Transparent.toArgb()

            // Light/dark icons na status bar baseado no tema
            val insetsController = WindowCompat.getInsetsController(window, view)
            // Light appearance means dark icons. They are turned on only for the light theme, so
            // icons stay readable against the light background that shows through the transparent
            // bars.
            insetsController.isAppearanceLightStatusBars = !darkTheme
            // The navigation bar follows the same rule as the status bar: dark icons in the light
            // theme, light icons in the dark theme.
            insetsController.isAppearanceLightNavigationBars = !darkTheme
        }
    }

    // ── Entrega de extended colors via CompositionLocal ──────────────────
    CompositionLocalProvider(
        LocalExtendedColors provides extendedColors
    ) {
        // MaterialTheme sits inside the provider, so content under it can read both
        // MaterialTheme.colorScheme and LocalExtendedColors, and both come from the same darkTheme
        // flag. If the provider were moved below MaterialTheme or dropped, screens would read the
        // dark default from LocalExtendedColors even in light mode.
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = dradeDexShapes,
            typography = dradeDexTypography,
            content = content
        )
    }
}
