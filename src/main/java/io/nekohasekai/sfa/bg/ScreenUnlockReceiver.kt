package io.nekohasekai.sfa.bg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import io.nekohasekai.sfa.database.Settings

import pro.dradedex.app.bg.VpnReconnectWorker

/**
 * Catches the Android screen-unlock event and kicks VpnReconnectWorker.
 *
 * Behaviour:
 * - Only acts when [Settings.vpnIntendedOn] is true, so an unlock cannot re-raise
 *   a VPN the user deliberately dropped.
 * - Schedules a VPN status check through [VpnReconnectWorker] instead of starting
 *   the service directly.
 */
class ScreenUnlockReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "DradeDex.ScreenUnlock"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The receiver may be registered for other actions too, so anything but
        // ACTION_USER_PRESENT (sent after the keyguard is dismissed) is ignored.
        if (intent.action != Intent.ACTION_USER_PRESENT) return
        if (!Settings.vpnIntendedOn) {
            return
        }
        Log.d(TAG, "Screen unlocked with vpnIntendedOn=true — scheduling VPN status check")
        // The application context is passed because the receiver's context is only valid during
        // onReceive; "user_present" tags the trigger.
        VpnReconnectWorker.schedule(context.applicationContext, "user_present")
    }
}
