/*
 * Suspends until the manager's last-known status flow emits Stopped, then returns that value.
 */
package pro.dradedex.app.service

import io.nekohasekai.sfa.constant.Status
import kotlinx.coroutines.flow.first

internal suspend fun VpnConnectionManager.awaitStoppedStatus(): Status = _lastKnownStatus.first { it == Status.Stopped }
