package pro.dradedex.app.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * App colours that MaterialTheme's colour scheme has no slot for. Theme.kt builds one set for the
 * dark and one for the light variant; screens read them through DradeDexTheme.extendedColors.
 */
@Immutable
data class ExtendedColors(
    // VPN Status
    val vpnConnected: Color,
    val vpnConnecting: Color,
    val vpnReconnecting: Color,
    val vpnDisconnecting: Color,
    val vpnDisconnected: Color,
    val vpnError: Color,

    // Server Loads
    val serverLoadLow: Color,
    val serverLoadMedium: Color,
    val serverLoadHigh: Color,

    // Premium Accents
    val premiumGold: Color,
    val premiumGoldDark: Color,

    // Plan Badges
    val planFreeBg: Color,
    val planFreeText: Color,
    val planBasicBg: Color,
    val planBasicText: Color,
    val planPremiumBg: Color,
    val planPremiumText: Color,

    // Traffic Indicators
    val uploadIndicator: Color,
    val downloadIndicator: Color,

    // Neutral tones
    val latencyIndicator: Color,
    val dividerColor: Color,
    val textMuted: Color,
    val shimmerBase: Color,
    val shimmerHighlight: Color,
    val inactiveIndicator: Color,

    // Telegram
    val telegramBrand: Color,

    // Cards
    val cardBackground: Color,
    val cardBorder: Color,

    // Gradients (colour stops)
    val gradientCardPremium: List<Color>,
    val gradientCardBasic: List<Color>,
    val gradientCardFree: List<Color>,

    // Text on gradients
    val onGradientDark: Color,
    val onGradientLight: Color,
) {
    // The names the screens read, each on the value Theme.kt sets for it.
    val connected: Color get() = vpnConnected
    /**
     * These are aliases, not separate colours. Changing vpnConnecting in Theme.kt also changes
     * connecting.
     */
    val connecting: Color get() = vpnConnecting
    val reconnecting: Color get() = vpnReconnecting
    val disconnecting: Color get() = vpnDisconnecting
    /** The power button's ring (and the progress track) when no connection is in progress. */
    val idleRing: Color get() = vpnDisconnected
    /**
     * idleIcon and textTertiary both read textMuted. One change moves both, along with the "Not
     * connected" label on the statistics screen.
     */
    val idleIcon: Color get() = textMuted
    val textTertiary: Color get() = textMuted
    /** Power button fill: a radial gradient from [buttonFill] at the centre to [buttonFillEdge]. */
    val buttonFill: Color get() = shimmerBase
    val buttonFillEdge: Color get() = shimmerHighlight
    val telegram: Color get() = telegramBrand
    val cardSurface: Color get() = cardBackground
    /**
     * There is no alias for gradientCardFree; it is read by its own name.
     */
    val cardPremiumGradient: List<Color> get() = gradientCardPremium
    val cardBasicGradient: List<Color> get() = gradientCardBasic
    /**
     * Text on cards reuses the on-gradient colours: dark for the main text, light for the
     * secondary text.
     */
    val onCard: Color get() = onGradientDark
    val onCardSecondary: Color get() = onGradientLight
}
