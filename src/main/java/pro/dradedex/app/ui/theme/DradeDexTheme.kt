/*
 * Exposes the extended color set from its composition local to composables.
 */
package pro.dradedex.app.ui.theme

import androidx.compose.runtime.Composable

object DradeDexTheme {
    val extendedColors: ExtendedColors
        @Composable get() = LocalExtendedColors.current
}
