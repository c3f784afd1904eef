package pro.dradedex.app.ui.account

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Pull-to-refresh handler used by [AccountScreen]. */
internal suspend fun refreshAccount(
    onRefresh: (() -> Unit)?,
    isRefreshing: MutableState<Boolean>,
) {
    // This is set before onRefresh runs, so the indicator appears even when onRefresh is null or
    // returns at once.
    isRefreshing.value = true
    onRefresh?.invoke()
    delay(1000) // Small delay to simulate feedback
    // Because of the fixed delay, the indicator stays visible for at least one second, however
    // fast onRefresh finishes.
    isRefreshing.value = false
}
