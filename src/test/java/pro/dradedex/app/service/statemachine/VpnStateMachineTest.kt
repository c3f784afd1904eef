/*
 * Exercises VpnStateMachine directly, with no service or engine. Each test feeds VpnEvents through
 * transition and checks the side effects it returns, the internal state and the public vpnState.
 * connect() walks one attempt from Connect to ServiceStarted and returns the generation that later
 * backend events must carry. Transitions are synchronous, so an assertion right after a call sees
 * the new state.
 */
package pro.dradedex.app.service.statemachine

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.dradedex.app.domain.model.Server
import pro.dradedex.app.domain.model.VpnError
import pro.dradedex.app.domain.model.VpnState

/** The state machine's rules that connect, disconnect and the error state rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VpnStateMachineTest {
    private val server = Server("de-1", "Frankfurt", "Germany", "DE", "Frankfurt", "127.0.0.1", 443, "hysteria2")
    private val sm = VpnStateMachine()

    /**
     * Casts to Success, so any event fed through here that the machine does not accept fails the
     * test with a ClassCastException.
     */
    private fun effects(event: VpnEvent) = (sm.transition(event) as TransitionResult.Success).sideEffects

    /**
     * The order is Connect, CredentialsFetched, ProfileCreated, ServiceStarted; the box service is
     * started after the profile exists, and the log client after the service reports started.
     */
    private fun connect(): Long {
        effects(VpnEvent.Connect(server))
        effects(VpnEvent.CredentialsFetched)
        assertTrue(SideEffect.StartBoxService in effects(VpnEvent.ProfileCreated))
        assertTrue(SideEffect.StartLogClient in effects(VpnEvent.ServiceStarted))
        // Read after the attempt began: if it is 3, an event stamped 2 counts as stale.
        return sm.generation
    }

    @Test
    fun connectReachesConnectedOnlyAfterTheDataPlaneIsVerifiedForItsGeneration() {
        val gen = connect()
        assertTrue(sm.vpnState is VpnState.Connecting)
        // A backend from an older attempt is stale and moves nothing.
        effects(VpnEvent.Hysteria2Connected("127.0.0.1:443", gen - 1))
        // The stale event left the machine where it was.
        assertTrue(sm.state is InternalConnectionState.WaitingForDiscovery)
        effects(VpnEvent.Hysteria2Connected("127.0.0.1:443", gen))
        // Called through transition instead of effects because whether this event is accepted here
        // is not asserted.
        sm.transition(VpnEvent.DataExchangeConfirmed) // the weak signal alone never turns it green
        assertTrue(sm.state is InternalConnectionState.AwaitingDataExchange)
        // Only the verification stamped with the current generation moves the state to Connected.
        val connected = effects(VpnEvent.DataPlaneVerified("urltest", gen))
        assertEquals(server, (sm.vpnState as VpnState.Connected).server)
        assertTrue(SideEffect.StartTokenKeepAlive in connected)
    }

    @Test
    fun disconnectStopsTheServiceAndSettlesOnDisconnectedWhenItStops() {
        val gen = connect()
        effects(VpnEvent.Hysteria2Connected("127.0.0.1:443", gen))
        effects(VpnEvent.DataPlaneVerified("urltest", gen))
        // From Connected, Disconnect asks to stop the box service and shows Disconnecting until
        // the stop is reported.
        assertTrue(SideEffect.StopBoxService in effects(VpnEvent.Disconnect))
        assertEquals(VpnState.Disconnecting, sm.vpnState)
        // A user-initiated stop clears credentials, returns to Idle and emits Disconnected.
        val stopped = effects(VpnEvent.ServiceStopped(userOff = true))
        assertTrue(SideEffect.ClearCredentials in stopped)
        assertEquals(InternalConnectionState.Idle, sm.state)
        assertTrue(SideEffect.EmitVpnState(VpnState.Disconnected) in stopped)
    }

    @Test
    fun expiredSubscriptionDuringDiscoveryIsTerminalUntilTheNextConnect() {
        connect()
        // Arrives while the attempt from connect() is still waiting for discovery; it stops the
        // service and sets the error.
        val failed = effects(VpnEvent.SubscriptionExpired())
        assertTrue(SideEffect.StopBoxService in failed)
        assertTrue((sm.vpnState as VpnState.Error).error is VpnError.SubscriptionExpired)
        // Engine noise after the failure leaves the error in place.
        effects(VpnEvent.ServiceStopped())
        // A later ServiceStopped does not replace the error with Disconnected.
        assertTrue(sm.vpnState is VpnState.Error)
        effects(VpnEvent.Connect(server))
        // A new Connect leaves the error and starts over at Preparing.
        assertTrue(sm.state is InternalConnectionState.Preparing)
    }
}
