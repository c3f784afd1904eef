package io.nekohasekai.sfa.bg

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.IBinder
import io.nekohasekai.sfa.constant.Status

/**
 * Follows the VPN service from a client in this process: while connected, the callback hears the
 * service's status and its alerts. Connecting does not start the service; the binding comes up
 * whenever the service runs.
 */
class ServiceConnection(
    private val context: Context,
    private val callback: Callback,
) {
    interface Callback {
        fun onServiceStatusChanged(status: Status)

        fun onServiceAlert(type: Int, message: String?) {}
    }

    private var binder: ServiceBinder? = null
    private var bound = false

    private val binderCallback = object : ServiceBinder.Callback {
        override fun onServiceStatusChanged(status: Status) = callback.onServiceStatusChanged(status)

        override fun onServiceAlert(type: Int, message: String?) = callback.onServiceAlert(type, message)
    }

    private val connection = object : android.content.ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Any binder that is not a ServiceBinder is ignored, and no callback is registered.
            val serviceBinder = service as? ServiceBinder ?: return
            binder = serviceBinder
            serviceBinder.registerCallback(binderCallback)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            binder = null
            // The service died or was killed; no status will come from it, so clients see Stopped.
            callback.onServiceStatusChanged(Status.Stopped)
        }
    }

    fun connect() {
        // One connection object is bound at most once; disconnect() clears the flag.
        if (bound) return
        // The app's VPN service, as the manifest declares it; bound without the VpnService action
        // so that it answers with its own binder.
        val info = context.packageManager
            .resolveService(Intent(VpnService.SERVICE_INTERFACE).setPackage(context.packageName), 0)
            ?.serviceInfo ?: return
        // Flags 0, without BIND_AUTO_CREATE: the binding waits for the service to be started
        // elsewhere. Once the bind is accepted, it must be unbound even if it never connected.
        bound = context.bindService(Intent().setClassName(info.packageName, info.name), connection, 0)
    }

    fun disconnect() {
        binder?.unregisterCallback(binderCallback)
        binder = null
        // A failure from unbindService is swallowed, so disconnect() always clears the flag.
        if (bound) runCatching { context.unbindService(connection) }
        bound = false
    }
}
