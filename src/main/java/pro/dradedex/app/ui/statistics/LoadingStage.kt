package pro.dradedex.app.ui.statistics

import androidx.compose.ui.graphics.vector.ImageVector

/** One step of the pre-render loading sequence. */
private data class LoadingStage(
    val label: String,
    val icon: ImageVector,
)
