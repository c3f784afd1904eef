/*
 * Defines the app's fixed palette as top-level Compose Color constants: Material 3 role colors for
 * dark and light schemes, plus app-specific colors for connection states, server load, plans,
 * cards and data usage. Most values are 32-bit ARGB literals whose leading 0xFF byte makes them
 * fully opaque. Only the Teal names reference other constants, so they follow edits to the Navy
 * values. Elsewhere the same literal is often repeated instead of referenced, so changing a shared
 * color means editing every copy.
 */
package pro.dradedex.app.ui.theme

import androidx.compose.ui.graphics.Color

// --- Primary ---
val NavyPrimary = Color(0xFF4FC3F7)
val NavyPrimaryDark = Color(0xFF0288D1)
val NavyOnPrimary = Color(0xFF00273D)
val NavyPrimaryContainer = Color(0xFF0D3B5E)
val NavyOnPrimaryContainer = Color(0xFFB3E5FC)

// Teal names are aliases of the navy primary palette
val TealPrimary = NavyPrimary
val TealPrimaryDark = NavyPrimaryDark
val TealOnPrimary = NavyOnPrimary
val TealPrimaryContainer = NavyPrimaryContainer
val TealOnPrimaryContainer = NavyOnPrimaryContainer
/**
 * TealPrimaryBrand is the only Teal name with its own literal, and it matches DarkInversePrimary,
 * which is also a separate literal.
 */
val TealPrimaryBrand = Color(0xFF0277BD)

// --- Secondary ---
val BlueSecondary = Color(0xFF5C6BC0)
val BlueSecondaryDark = Color(0xFF0D47A1)
val BlueOnSecondary = Color(0xFF1A237E)
/**
 * BlueOnSecondary and BlueSecondaryContainer hold the same literal, as do BlueSecondaryDark and
 * BlueAccentBrand, so text in that role has no contrast against that container.
 */
val BlueSecondaryContainer = Color(0xFF1A237E)
val BlueOnSecondaryContainer = Color(0xFFC5CAE9)
val BlueAccentBrand = Color(0xFF0D47A1)

// --- Tertiary ---
val AmberTertiary = Color(0xFFFFB74D)
val AmberOnTertiary = Color(0xFF4E2600)
val AmberTertiaryContainer = Color(0xFF7B3F00)
val AmberOnTertiaryContainer = Color(0xFFFFE0B2)

// --- Error ---
val ErrorRed = Color(0xFFFF5252)
/**
 * Dark-scheme error values carry a Dark suffix and light ones a Light suffix, while ErrorRed has
 * neither; its literal is repeated in VpnError and ServerLoadHigh.
 */
val OnErrorDark = Color(0xFF690005)
val ErrorContainerDark = Color(0xFF93000A)
val OnErrorContainerDark = Color(0xFFFFDAD6)
val ErrorLight = Color(0xFFBA1A1A)
val OnErrorLight = Color.White
val ErrorContainerLight = Color(0xFFFFDAD6)
val OnErrorContainerLight = Color(0xFF410002)

// Dark theme
val DarkBackground = Color(0xFF0D0D1A)
val DarkOnBackground = Color(0xFFFFFFFF)
val DarkSurface = Color(0xFF131328)
val DarkOnSurface = Color(0xFFFFFFFF)
val DarkSurfaceVariant = Color(0xFF1A1A35)
val DarkOnSurfaceVariant = Color(0xFF8B8BA0)

// Light theme
val LightBackground = Color(0xFFFAFFFE)
val LightOnBackground = Color(0xFF191C1C)
val LightSurface = Color(0xFFFAFFFE)
val LightOnSurface = Color(0xFF191C1C)
val LightSurfaceVariant = Color(0xFFDAE5E1)
val LightOnSurfaceVariant = Color(0xFF3F4946)

val DarkOutline = Color(0xFF3A3A5C)
val DarkOutlineVariant = Color(0xFF2A2A4A)
val LightOutline = Color(0xFF6F7976)
val LightOutlineVariant = Color(0xFFBEC9C5)

// MD3 Surface Container elevation tones
val DarkSurfaceContainerLowest = Color(0xFF0A0A18) // deepest background
val DarkSurfaceContainerLow = Color(0xFF101020)
val DarkSurfaceContainer = Color(0xFF151528)
/**
 * This is a separate literal, not a reference, so changing DarkSurfaceVariant leaves this tone
 * unchanged.
 */
val DarkSurfaceContainerHigh = Color(0xFF1A1A35)   // = DarkSurfaceVariant
val DarkSurfaceContainerHighest = Color(0xFF222240)
val LightSurfaceContainerLowest = Color(0xFFFFFFFF)
val LightSurfaceContainerLow = Color(0xFFF0F5F3)
val LightSurfaceContainer = Color(0xFFE5ECEA)
val LightSurfaceContainerHigh = Color(0xFFDAE3E0)
val LightSurfaceContainerHighest = Color(0xFFCFD9D6)

val DarkInverseSurface = Color(0xFFE8E8F0)
val DarkInverseOnSurface = Color(0xFF0D0D1A)
val DarkInversePrimary = Color(0xFF0277BD)

/**
 * Scrim is opaque black; DarkSurfaceTint below repeats NavyPrimary's literal rather than
 * referencing it.
 */
val Scrim = Color(0xFF000000)
// Surface tint = brand primary
val DarkSurfaceTint = Color(0xFF4FC3F7)

// --- Connection Status Colors ---
val VpnConnected = Color(0xFF3DDC84)
/**
 * VpnConnecting repeats NavyPrimary's literal, VpnReconnecting repeats AmberTertiary's and
 * VpnError repeats ErrorRed's.
 */
val VpnConnecting = Color(0xFF4FC3F7)
val VpnReconnecting = Color(0xFFFFB74D)
val VpnDisconnecting = Color(0xFFFF8A65)
val VpnDisconnected = Color(0xFF55556B)
val VpnError = Color(0xFFFF5252)

// --- Server Load Indicators ---
val ServerLoadLow = Color(0xFF3DDC84)
/**
 * ServerLoadLow, above, repeats VpnConnected's literal.
 */
val ServerLoadMedium = Color(0xFFFFA726)
val ServerLoadHigh = Color(0xFFFF5252)

// --- Premium / Founder ---
val PremiumGold = Color(0xFFFFD54F)
val PremiumGoldDark = Color(0xFFFF8F00)

// --- Plan Card Accents ---
val PlanFreeBg = Color(0xFF252540)
val PlanFreeText = Color(0xFF9090A8)
val PlanBasicBg = Color(0xFF2A2A3D)
val PlanBasicText = Color(0xFFC0C0D8)
val PlanBasicTextDark = Color(0xFF8888A8)
val PlanPremiumBg = Color(0xFF3D2E00) // dark amber
/**
 * PlanPremiumText repeats PremiumGold's literal.
 */
val PlanPremiumText = Color(0xFFFFD54F) // gold
val PremiumGoldAccent = Color(0xFFE6A200)

// --- Data Usage ---
val UploadColor = Color(0xFF4FC3F7)
/**
 * UploadColor and DownloadColor repeat the VpnConnecting and VpnConnected literals.
 */
val DownloadColor = Color(0xFF3DDC84)

// --- Vertical Gradients for Cards ---
val CardSurface = Color(0xFF151530)
val CardSurfaceLight = Color(0xFFF2F4F8)
val CardPremiumStart = Color(0xFF1A1A3E)
val CardPremiumMid = Color(0xFF2D1B69)
val CardBasicStart = Color(0xFF1A1A2E)
/**
 * CardFreeStart repeats BlueSecondaryDark's literal and CardFreeEnd repeats
 * BlueSecondaryContainer's literal.
 */
val CardFreeStart = Color(0xFF0D47A1)
val CardFreeMid = Color(0xFF1565C0)
val CardFreeEnd = Color(0xFF1A237E)

// Cards (Light Theme)
val CardPremiumStartLight = Color(0xFFFFF8E1)
val CardPremiumMidLight = Color(0xFFFFF3D0)
val CardBasicStartLight = Color(0xFFE8EAF6)
val CardBasicMidLight = Color(0xFFE0E3F0)
val CardFreeStartLight = Color(0xFFE3F2FD)
val CardFreeMidLight = Color(0xFFBBDEFB)
/**
 * CardFreeEndLight equals CardFreeStartLight, so a gradient from start to end returns to its first
 * color.
 */
val CardFreeEndLight = Color(0xFFE3F2FD)

// Social brand colors
val TelegramBlue = Color(0xFF0088CC)
val GoogleBlue = Color(0xFF4285F4)
