package pro.dradedex.app.ui.statistics

import androidx.compose.ui.graphics.vector.ImageVector

/** One step of the pre-render loading sequence. */
internal data class LoadingStage(
    val label: String,
    val icon: ImageVector,
)
