/*
 * Tracks a time-boxed teardown lease that disconnect-type VpnEvents arm, plus a short heal-grace
 * window and a longer re-arm cooldown that follow it, and uses them to decide whether a tun
 * closure currently counts as a teardown tip. The Host supplies the connection generation, the
 * intended VPN state and runtime-handle presence, and receives arm reports and debug logs.
 * armIfHonest sets the lease end and its generation. tipNow reads those with a
 * TunOwnershipSnapshot, checks the generation through TeardownLeaseGenerationPolicy and the
 * footprint through TeardownLeaseTipPolicy. armExpireHealWindow opens the heal and cooldown
 * windows, and clearForNewConnectEpoch drops the lease.
 */
package pro.dradedex.app.service

import android.os.SystemClock
import pro.dradedex.app.service.statemachine.VpnEvent

class TeardownLeaseCoordinator(
    private val host: Host,
) {
    interface Host {
        fun connectionGeneration(): Long
        fun vpnIntendedOn(): Boolean
        fun hasRuntimeHandleForServiceStopped(): Boolean
        fun sentryArm(eventName: String, ttlMs: Long, generation: Long, vpnIntendedOn: Boolean)
        fun logD(message: String)
    }

    /**
     * End of the lease in elapsedRealtime ms. It is 0 when nothing is armed, and the lease is
     * active only while now < this.
     */
    @Volatile private var leaseUntilElapsedMs: Long = 0L
    /**
     * End of the heal window. tipNow still counts tips while now < this, even after the lease
     * itself has run out.
     */
    @Volatile private var expireHealUntilElapsedMs: Long = 0L
    /**
     * armIfHonest refuses to arm while elapsedRealtime is below this value. A new connect epoch
     * does not reset it.
     */
    @Volatile private var rearmBlockedUntilElapsedMs: Long = 0L
    /**
     * Generation captured at arm time. NO_LEASE_GENERATION (-1) makes tipNow's generation check
     * pass for any current generation.
     */
    @Volatile private var armGeneration: Long = TeardownLeaseGenerationPolicy.NO_LEASE_GENERATION
    /**
     * Cleared together with the lease in clearForNewConnectEpoch. Otherwise it is read and written
     * only through its accessors.
     */
    @Volatile private var lastLeaseActiveForEdge: Boolean = false

    fun getRearmBlockedUntilElapsedMs(): Long = rearmBlockedUntilElapsedMs
    fun setRearmBlockedUntilElapsedMs(value: Long) { rearmBlockedUntilElapsedMs = value }

    fun getExpireHealUntilElapsedMs(): Long = expireHealUntilElapsedMs
    fun setExpireHealUntilElapsedMs(value: Long) { expireHealUntilElapsedMs = value }

    fun getLastLeaseActiveForEdge(): Boolean = lastLeaseActiveForEdge
    fun setLastLeaseActiveForEdge(value: Boolean) { lastLeaseActiveForEdge = value }

    /** Сброс lease при начале новой попытки подключения — lease не переживает epoch. */
    fun clearForNewConnectEpoch(nextGeneration: Long) {
        // Returns early when nothing was armed, so the log stays quiet. A heal window opened
        // without a lease (lease 0, generation -1) is therefore not cleared here, and neither is
        // the re-arm cooldown.
        if (leaseUntilElapsedMs <= 0L && armGeneration == TeardownLeaseGenerationPolicy.NO_LEASE_GENERATION) return
        leaseUntilElapsedMs = 0L
        expireHealUntilElapsedMs = 0L
        armGeneration = TeardownLeaseGenerationPolicy.NO_LEASE_GENERATION
        lastLeaseActiveForEdge = false
        host.logD("teardown_lease_clear_on_begin_connection_attempt gen=$nextGeneration")
    }

    /**
     * Arm только по **честным** disconnect/teardown событиям: Disconnect, ForceDisconnect,
     * DisconnectInstantUi или ServiceStopped без connect в полёте и без живого runtime handle.
     */
    fun armIfHonest(event: VpnEvent) {
        // These three events arm the lease unconditionally, subject to the cooldown and stacking
        // checks below. Only ServiceStopped needs the extra guards.
        val isDisconnectIntent = event is VpnEvent.Disconnect ||
            event is VpnEvent.ForceDisconnect || event is VpnEvent.DisconnectInstantUi
        if (!isDisconnectIntent) {
            if (event !is VpnEvent.ServiceStopped) return
            if (TeardownLeaseGenerationPolicy.refuseServiceStoppedArm(event.connectInFlight)) {
                host.logD("teardown_lease_arm_skip_connect_epoch event=ServiceStopped connectInFlight=true gen=${host.connectionGeneration()}")
                return
            }
            // A live runtime handle means the service has not really gone, so the event is dropped
            // without logging.
            if (host.hasRuntimeHandleForServiceStopped()) return
        }

        // elapsedRealtime is monotonic and counts sleep, so wall-clock changes cannot stretch or
        // shorten any window.
        val nowArm = SystemClock.elapsedRealtime()
        // Cooldown после expire-heal окна: новый lease не armится.
        if (nowArm < rearmBlockedUntilElapsedMs) {
            host.logD("teardown_lease_arm_skip_cooldown event=${event::class.simpleName} remainMs=${rearmBlockedUntilElapsedMs - nowArm}")
            return
        }
        // Уже в окне lease — не удлиняем gate повторными событиями; продлеваем только когда предыдущее окно истекло.
        if (leaseUntilElapsedMs > nowArm) {
            host.logD("teardown_lease_arm_skip_stacked event=${event::class.simpleName} remainMs=${leaseUntilElapsedMs - nowArm}")
            return
        }
        val genArm = host.connectionGeneration()
        // For example, arming at 100000 sets the end to 108000. A Disconnect at 105000 is skipped
        // as stacked, and one at 108000 or later re-arms.
        leaseUntilElapsedMs = nowArm + TEARDOWN_LEASE_TTL_MS
        armGeneration = genArm
        // Anonymous event classes have no simpleName, so they are reported as "Unknown".
        host.sentryArm(event::class.simpleName ?: "Unknown", TEARDOWN_LEASE_TTL_MS, genArm, host.vpnIntendedOn())
    }

    /** Tip засчитывается только в окне lease/heal, в текущем epoch и в footprint teardown-tip. */
    fun tipNow(snap: TunOwnershipSnapshot): Boolean {
        val now = SystemClock.elapsedRealtime()
        val leaseActive = now < leaseUntilElapsedMs
        val healGrace = now < expireHealUntilElapsedMs
        // Outside both windows nothing counts as a tip, whatever the snapshot says.
        if (!leaseActive && !healGrace) return false
        // Fails when the lease was armed in an earlier connect generation than the current one.
        if (!TeardownLeaseGenerationPolicy.tipAllowedForGeneration(armGeneration, host.connectionGeneration())) {
            return false
        }
        // The flag is passed as true because the window check above has already returned for the
        // inactive case.
        return TeardownLeaseTipPolicy.isTipFootprint(
            leaseOrHealGraceActive = true,
            hasRuntimeHandle = snap.hasRuntimeHandle,
            tunInterfaceUp = snap.tunInterfaceUp,
            appVpnNetworkPresent = snap.appVpnNetworkPresent,
            ownerState = snap.ownerState,
        )
    }

    /**
     * Example: nowElapsed=200000 gives heal until 202500 and re-arm block until 212000, so the
     * block outlasts the heal by 9500 ms. leaseUntilElapsedMs is left untouched.
     */
    fun armExpireHealWindow(nowElapsed: Long = SystemClock.elapsedRealtime()) {
        rearmBlockedUntilElapsedMs = nowElapsed + TEARDOWN_LEASE_REARM_COOLDOWN_MS
        expireHealUntilElapsedMs = nowElapsed + TEARDOWN_LEASE_EXPIRE_HEAL_GRACE_MS
    }
    companion object {
        private const val TAG = "DradeDex.TeardownLease"

        /** Длительность lease после честного disconnect-сигнала. */
        const val TEARDOWN_LEASE_TTL_MS = 8_000L
        /** Окно heal-grace после expire. */
        const val TEARDOWN_LEASE_EXPIRE_HEAL_GRACE_MS = 2_500L
        /** После expire-heal окна — не arm-ить новый lease (anti-churn). */
        const val TEARDOWN_LEASE_REARM_COOLDOWN_MS = 12_000L
    }
}
