/*
 * Keeps fixed dp sizes in one object so the screens share them; the spacing steps run 4, 8, 12,
 * 16, 24 and 32, and both screen paddings and the list-item padding match the 16 dp step.
 */
package pro.dradedex.app.ui.theme

import androidx.compose.ui.unit.dp

/** Spacing, padding, icon and corner sizes shared by the screens. */
object VpnDimens {
    val spacingXs = 4.dp
    val spacingSm = 8.dp
    val spacingMd = 12.dp
    val spacing = 16.dp
    val spacingLg = 24.dp
    val spacingXl = 32.dp

    val screenPaddingHorizontal = 16.dp
    val screenPaddingVertical = 16.dp
    val listItemPadding = 16.dp

    val iconSizeSm = 20.dp
    val iconSizeMd = 24.dp
    val iconSizeLg = 40.dp
    val iconSizeXl = 56.dp

    val radiusSm = 8.dp
}
