/*
 * Schedules a device-waking broadcast to TokenRefreshAlarmReceiver, either ahead of the token
 * expiry stored in SecureStorage or a fixed delay after a failed refresh, and can cancel it.
 * scheduleRefresh and scheduleRetry each compute a wall-clock trigger and pass it to
 * setExactAlarm, which picks the AlarmManager call by SDK level and exact-alarm permission. Every
 * path builds its PendingIntent from the same component, action and request code, so each new
 * schedule replaces whatever alarm was pending and cancel removes it. Failures are logged and
 * reported but never returned to callers.
 */
package pro.dradedex.app.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import io.sentry.android.core.SentryLogcatAdapter
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.max
import pro.dradedex.app.data.local.SecureStorage
import pro.dradedex.app.util.SentryReporter

@Singleton
class TokenRefreshAlarmManager @Inject constructor(
        @ApplicationContext private val context: Context,
        private val secureStorage: SecureStorage
) {
    companion object {
        private const val TAG = "DradeDex.TokenAlarm"
        /**
         * The action is part of the intent's identity, so changing it would leave previously
         * scheduled alarms unmatched by cancel.
         */
        const val ACTION_REFRESH_TOKEN = "pro.dradedex.app.ACTION_REFRESH_TOKEN"

        /** Refresh 5 min before token expires. */
        const val REFRESH_MARGIN_MS = 300_000L // 5 min

        /** Minimum delay from now before scheduling the alarm. */
        const val MIN_ALARM_DELAY_MS = 30_000L // 30 sec

        /** Delay before retrying after a failed refresh. */
        const val RETRY_DELAY_MS = 90_000L // 90 sec

        /** Unique request code for the PendingIntent. */
        private const val REQUEST_CODE = 32351
    }

    /**
     * The safe cast yields null if the system service is missing, and setExactAlarm then only logs
     * an error.
     */
    private val alarmManager: AlarmManager? by lazy {
        context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
    }

    /**
     * Schedule an exact alarm to refresh the token before it expires.
     */
    fun scheduleRefresh() {
        // An epoch-ms timestamp compared against System.currentTimeMillis. A value of 0 or below
        // is treated as no stored expiry.
        val tokenExpiresAtMs = secureStorage.getTokenExpiresAt()
        if (tokenExpiresAtMs <= 0) {
            SentryLogcatAdapter.w(
                    TAG,
                    "Cannot schedule: no token expiry time (expiresAt=$tokenExpiresAtMs)"
            )
            return
        }

        val now = System.currentTimeMillis()
        // Example: now=1000000 and expiry=2000000 give max(1700000, 1030000)=1700000, firing in
        // 700 s. An expiry of 1200000, or one already past, gives 1030000, which is 30 s from now.
        val triggerAtMs =
                max(
                        tokenExpiresAtMs - REFRESH_MARGIN_MS, // Normal: refresh 5 min before expiry
                        now + MIN_ALARM_DELAY_MS // Safety: never schedule < 30s from now
                )
        // Integer division truncates, and expDelaySec is negative for an already-expired token.
        // Both values are used only for the log line.
        val delaySec = (triggerAtMs - now) / 1000
        val expDelaySec = (tokenExpiresAtMs - now) / 1000
        Log.i(
                TAG,
                "Scheduling token refresh alarm: fires in ${delaySec}s (token expires in ${expDelaySec}s)"
        )
        setExactAlarm(triggerAtMs)
    }

    /** Schedule a retry alarm after a failed refresh attempt. */
    fun scheduleRetry() {
        // Ignores the token expiry entirely. Because the PendingIntent is shared, this retry
        // replaces any pending refresh alarm.
        val triggerAtMs = System.currentTimeMillis() + RETRY_DELAY_MS
        SentryLogcatAdapter.w(TAG, "Scheduling retry alarm in ${RETRY_DELAY_MS / 1000}s")
        setExactAlarm(triggerAtMs)
    }

    /** Cancel any pending refresh alarm. */
    fun cancel() {
        // With FLAG_UPDATE_CURRENT this obtains the PendingIntent even when none is pending. It is
        // then removed from AlarmManager and cancelled itself, so later schedules get a fresh one.
        val pi = createPendingIntent() ?: return
        alarmManager?.cancel(pi)
        pi.cancel()
        Log.d(TAG, "Token refresh alarm cancelled")
    }

    private fun setExactAlarm(triggerAtMs: Long) {
        val am = alarmManager
        if (am == null) {
            SentryLogcatAdapter.e(TAG, "AlarmManager not available!")
            return
        }

        val pendingIntent = createPendingIntent()

        if (pendingIntent == null) {
            SentryLogcatAdapter.e(TAG, "Failed to create PendingIntent")
            return
        }

        // Only SecurityException is caught. In that case the alarm is simply not set and the
        // caller is not told.
        try {
            when {
                // Android 12+ (API 31): check if exact alarms permitted
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                    // Without the exact-alarm permission, the fallback below may fire later than
                    // triggerAtMs, but it still runs during Doze.
                    if (am.canScheduleExactAlarms()) {
                        // RTC_WAKEUP = wakes device from sleep
                        am.setExactAndAllowWhileIdle(
                                AlarmManager.RTC_WAKEUP,
                                triggerAtMs,
                                pendingIntent
                        )
                    } else {
                        SentryLogcatAdapter.w(
                                TAG,
                                "Exact alarms not permitted (API 31+), using setAndAllowWhileIdle"
                        )
                        // Fallback: non-exact but still works during Doze
                        am.setAndAllowWhileIdle(
                                AlarmManager.RTC_WAKEUP,
                                triggerAtMs,
                                pendingIntent
                        )
                    }
                }
                // Android 6-11 (API 23-30): exact + wakeup allowed
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                    am.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            triggerAtMs,
                            pendingIntent
                    )
                }
                // Below API 23: exact but NOT while idle
                else -> {
                    // Doze was introduced in API 23, so setExact is the strongest option available
                    // on older devices.
                    am.setExact(
                            AlarmManager.RTC_WAKEUP,
                            triggerAtMs,
                            pendingIntent
                    )
                }
            }
        } catch (e: SecurityException) {
            SentryLogcatAdapter.e(TAG, "SecurityException scheduling alarm: ${e.message}", e)
            SentryReporter.captureException(e, module = "TokenRefreshAlarmManager")
        }
    }

    /**
     * FLAG_IMMUTABLE is required for PendingIntents on newer targets. FLAG_UPDATE_CURRENT keeps
     * one shared instance and refreshes its intent instead of creating a second one.
     */
    private fun createPendingIntent(): PendingIntent? {
        val intent = Intent(context, TokenRefreshAlarmReceiver::class.java).apply {
            action = ACTION_REFRESH_TOKEN
        }
        return PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
