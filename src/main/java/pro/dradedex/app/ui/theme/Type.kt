package pro.dradedex.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Plain Material defaults; only badgeStyle and timerStyle below are custom.
 */
val dradeDexTypography = Typography()

// Status label above the power button (PROTECTED, CONNECTING…); callers copy it with their own
// size and letter spacing.
val badgeStyle = TextStyle(
    fontWeight = FontWeight.SemiBold,
    fontSize = 12.sp,
    letterSpacing = 2.sp
)

// Connection timer (HH:MM:SS); tabular digits keep its width steady as it counts.
val timerStyle = TextStyle(
    fontFamily = FontFamily.Monospace,
    fontWeight = FontWeight.Light,
    fontSize = 32.sp,
    letterSpacing = 1.sp,
    fontFeatureSettings = "tnum"
)
