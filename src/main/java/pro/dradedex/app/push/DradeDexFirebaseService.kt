package pro.dradedex.app.push

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.EntryPointAccessors
import io.sentry.android.core.SentryLogcatAdapter
import pro.dradedex.app.di.ServiceEntryPoint

/**
 * Firebase Cloud Messaging service for VPN Mesh.
 *
 * Responsibilities:
 *   - Receives new FCM tokens and passes them to [PushTokenManager] for storage and
 *     backend registration.
 *   - Receives incoming data payloads and routes them to [PushHandler] for subscription
 *     state updates.
 *
 * Dependencies are obtained through EntryPointAccessors.fromApplication() in lazy
 * properties, so they are resolved on the first callback (onNewToken / onMessageReceived).
 */
class DradeDexFirebaseService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "DradeDex.FCM"
    }

    /**
     * This is resolved on first use, not in onCreate, and needs the application to be Hilt-enabled
     * to provide ServiceEntryPoint.
     */
    private val entryPoint: ServiceEntryPoint by lazy {
        EntryPointAccessors.fromApplication(applicationContext, ServiceEntryPoint::class.java)
    }

    /**
     * Resolved on the first onNewToken. PushTokenManager is a singleton, so every instance of this
     * service gets the same manager.
     */
    private val pushTokenManager: PushTokenManager by lazy {
        entryPoint.pushTokenManager()
    }

    /**
     * The singleton PushHandler owns its own coroutine scope, so refreshes it launches keep
     * running after this service is destroyed.
     */
    private val pushHandler: PushHandler by lazy {
        entryPoint.pushHandler()
    }

    /**
     * Called when Firebase rotates the device token.
     * Stores the new token and triggers re-registration with the backend.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(TAG, "onNewToken() len=${token.length}")
        pushTokenManager.onNewToken(token)
    }

    /**
     * Called when a data payload is received while the app is in the foreground
     * (or in background for data-only messages).
     *
     * Routes the message to [PushHandler] which dispatches based on the `type` field:
     *   - subscription_updated → refreshes subscription, user and dashboard
     *   - subscription_expiring → same refresh
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.i(TAG, "onMessageReceived() from=${message.from} dataKeys=${message.data.keys}")

        // An empty data map means the message has no payload to route, for example a
        // notification-only message.
        if (message.data.isNotEmpty()) {
            // handlePushData returns after launching a coroutine, so this callback does not block
            // on the network.
            pushHandler.handlePushData(message.data)
        } else {
            SentryLogcatAdapter.w(TAG, "onMessageReceived() empty data payload, ignoring")
        }
    }
}
