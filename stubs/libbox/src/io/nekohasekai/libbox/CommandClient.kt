// Stand-in for the native tunnel library (libbox): a client of the process's command server. A
// connected client gets the server's buffered log lines, then each new one, in order, on its own
// thread.
package io.nekohasekai.libbox

import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CommandClient internal constructor(private val handler: CommandClientHandler?) {
    @Volatile
    private var server: CommandServer? = null

    private var delivery: ExecutorService? = null

    /** Connects to the running command server; throws when none runs. */
    @Synchronized
    fun connect() {
        val target = CommandServer.running() ?: throw IOException("command server not running")
        check(server == null) { "already connected" }
        delivery = Executors.newSingleThreadExecutor { Thread(it, "libbox-command-client").apply { isDaemon = true } }
        server = target
        delivery?.execute { handler?.connected() }
        target.attach(this)
    }

    @Synchronized
    fun disconnect() {
        server?.detach(this)
        server = null
        delivery?.shutdown()
        delivery = null
    }

    /** Asks the running engine to re-test the urltest group [groupTag] now. */
    fun urlTest(groupTag: String) {
        val target = server ?: CommandServer.running() ?: throw IOException("command server not running")
        target.urlTest(groupTag)
    }

    internal fun deliver(messages: List<String>) {
        if (messages.isEmpty()) return
        runCatching { delivery?.execute { handler?.writeLogs(messages) } }
    }

    @Synchronized
    internal fun serverClosed() {
        val executor = delivery ?: return
        server = null
        delivery = null
        runCatching { executor.execute { handler?.disconnected("command server closed") } }
        executor.shutdown()
    }
}
