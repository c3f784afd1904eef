package pro.dradedex.app.ui.statistics

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

/**
 * Refreshes [durationSec] from [onGetDuration] once a second, for as long
 * as the calling coroutine runs.
 */
internal suspend fun heroSessionTicker(onGetDuration: () -> Long, durationSec: MutableLongState) {
    // The loop only ends when the calling coroutine is cancelled, which it can be during delay, so
    // the state stops updating with the caller's scope.
    while (true) {
        durationSec.longValue = onGetDuration()
        delay(1000L)
    }
}
