package io.nekohasekai.sfa.bg

import android.os.Binder
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import io.nekohasekai.sfa.constant.Status
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The VPN service's binder for clients in this process: it tells each registered callback the
 * service's status as it changes, and the alerts BoxService broadcasts.
 */
class ServiceBinder(private val status: MutableLiveData<Status>) : Binder() {
    interface Callback {
        fun onServiceStatusChanged(status: Status)

        fun onServiceAlert(type: Int, message: String?)
    }

    private val callbacks = CopyOnWriteArraySet<Callback>()
    private val observer = Observer<Status> { newStatus -> broadcast { it.onServiceStatusChanged(newStatus) } }

    init {
        // observeForever keeps this binder attached to the LiveData until close(), and must be
        // called on the main thread.
        status.observeForever(observer)
    }

    val currentStatus: Status get() = status.value ?: Status.Stopped

    fun registerCallback(callback: Callback) {
        callbacks.add(callback)
        // A new callback hears the current status at once instead of waiting for the next change.
        callback.onServiceStatusChanged(currentStatus)
    }

    fun unregisterCallback(callback: Callback) {
        callbacks.remove(callback)
    }

    fun broadcast(work: (Callback) -> Unit) {
        // A callback that throws does not stop the others from hearing the event.
        callbacks.forEach { callback -> runCatching { work(callback) } }
    }

    fun close() {
        status.removeObserver(observer)
        callbacks.clear()
    }
}
