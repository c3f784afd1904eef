package pro.dradedex.app.ui.statistics

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Pull-to-refresh handler. Calls [onRefresh] and shows the indicator for a
 * short beat so the gesture is perceptible, then hides it.
 */
internal suspend fun refreshStatistics(onRefresh: () -> Unit, isRefreshing: MutableState<Boolean>) {
    // If onRefresh throws, the flag is never reset and the indicator stays visible.
    isRefreshing.value = true
    onRefresh()
    // One second is the minimum time the indicator stays shown, however quickly onRefresh returns.
    delay(1_000)
    isRefreshing.value = false
}
