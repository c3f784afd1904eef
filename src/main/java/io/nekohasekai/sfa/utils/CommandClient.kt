package io.nekohasekai.sfa.utils

import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.Libbox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A client of the VPN service's command server, for one stream ([ConnectionType]). The server may
 * come up after [connect] is called, so connecting is retried for a few seconds; the handler then
 * hears onConnected, each batch of log lines (Log streams), and onDisconnected when the server goes
 * away.
 */
class CommandClient(
    private val scope: CoroutineScope,
    private val connectionType: ConnectionType,
    private val handler: Handler,
) {
    enum class ConnectionType {
        Log,
        Status,
        Groups,
    }

    interface Handler {
        fun onConnected() {}

        fun onDisconnected() {}

        fun appendLogs(message: List<String>) {}
    }

    private var job: Job? = null

    @Volatile
    private var client: io.nekohasekai.libbox.CommandClient? = null

    fun connect() {
        // Any earlier attempt or connection is dropped first, so only one client runs at a time.
        disconnect()
        job = scope.launch(Dispatchers.IO) {
            val newClient = Libbox.newCommandClient(
                object : CommandClientHandler {
                    override fun connected() = handler.onConnected()

                    override fun disconnected(message: String?) = handler.onDisconnected()

                    override fun writeLogs(messages: List<String>) {
                        // Only Log streams pass lines on; other streams drop them.
                        if (connectionType == ConnectionType.Log) handler.appendLogs(messages)
                    }
                },
            )
            // 20 attempts 250 ms apart give the server about 5 s to come up.
            repeat(CONNECT_ATTEMPTS) {
                try {
                    newClient.connect()
                    // Published only after connect succeeds, so disconnect() never closes a
                    // half-open client.
                    client = newClient
                    return@launch
                } catch (_: Exception) {
                    // A cancelled job ends here, because delay throws outside the try.
                    delay(CONNECT_RETRY_DELAY_MS)
                }
            }
            // Every attempt failed; the handler hears onDisconnected without an earlier
            // onConnected.
            handler.onDisconnected()
        }
    }

    fun disconnect() {
        job?.cancel()
        job = null
        client?.disconnect()
        client = null
    }

    private companion object {
        const val CONNECT_ATTEMPTS = 20
        const val CONNECT_RETRY_DELAY_MS = 250L
    }
}
