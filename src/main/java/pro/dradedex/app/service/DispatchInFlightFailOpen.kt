/*
 * Reports an in-flight fail-open as a data-plane loss tagged with the current connection
 * generation, returning dispatchVpnEvent's result.
 */
package pro.dradedex.app.service

import pro.dradedex.app.domain.model.VpnState
import pro.dradedex.app.service.statemachine.VpnEvent

suspend fun VpnConnectionManager.dispatchInFlightFailOpen(state: VpnState): Boolean =
    dispatchVpnEvent(
        VpnEvent.DataPlaneLost("in_flight_failopen", connectionGeneration),
        "state=${state.javaClass.simpleName}",
        "in_flight_failopen_watchdog",
    )
