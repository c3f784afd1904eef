/*
 * Describes one selectable protocol by its id, with a label, a description and a Compose icon.
 */
package pro.dradedex.app.ui.settings

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ProtocolOption(
    val id: String,
    val label: String,
    val description: String,
    val icon: ImageVector
)
