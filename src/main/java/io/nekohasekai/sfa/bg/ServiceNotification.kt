package io.nekohasekai.sfa.bg

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.lifecycle.MutableLiveData
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.Settings

/**
 * The VPN service's foreground notification: the profile name and a state line. Once the
 * tunnel runs ([start]), state texts replace the line while the service is Started and dynamic
 * notifications are on.
 */
class ServiceNotification(
    private val status: MutableLiveData<Status>,
    private val service: Service,
) {
    companion object {
        private const val CHANNEL_ID = "service"
        private const val NOTIFICATION_ID = 1

        /** PendingIntent flags for the service's notifications. */
        val flags: Int = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }

    @Volatile
    private var shown = false

    @Volatile
    private var running = false

    /**
     * A blank name makes the title fall back to the app name.
     */
    private var profileName = ""

    private val notificationManager get() = service.getSystemService(NotificationManager::class.java)!!

    fun show(profileName: String, @StringRes contentTextId: Int) {
        this.profileName = profileName
        // Run on every show(), so the channel exists before startForeground posts to it.
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW),
        )
        // The service's notification goes up with the given text as its first state line.
        service.startForeground(NOTIFICATION_ID, build(service.getString(contentTextId)))
        shown = true
    }

    /** The tunnel runs: state texts may replace the notification's line from now on. */
    fun start() {
        running = true
    }

    // Texts come from worker threads: under one lock with close(), none is posted after the close.
    @Synchronized
    fun updateStateText(text: String) {
        // The text is dropped before show(), before start(), after close(), outside Started, or
        // with dynamic notifications off.
        if (!shown || !running || status.value != Status.Started || !Settings.dynamicNotification) return
        notificationManager.notify(NOTIFICATION_ID, build(text))
    }

    @Synchronized
    fun close() {
        running = false
        shown = false
        // STOP_FOREGROUND_REMOVE also takes the notification down.
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }

    private fun build(text: String): android.app.Notification {
        // Without a launch activity, tapping the notification does nothing.
        val launch = service.packageManager.getLaunchIntentForPackage(service.packageName)
        return NotificationCompat.Builder(service, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_dradedex_notification)
            .setContentTitle(profileName.ifBlank { service.getString(R.string.app_name) })
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .apply { launch?.let { setContentIntent(PendingIntent.getActivity(service, 0, it, flags)) } }
            .build()
    }
}
