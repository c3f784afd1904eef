/*
 * Bundles a Screen with its label and two icon variants.
 */
package pro.dradedex.app.ui.main

import androidx.compose.ui.graphics.vector.ImageVector

internal data class NavTab(
    val screen: Screen,
    val filledIcon: ImageVector,
    val outlinedIcon: ImageVector,
    val label: String
)
