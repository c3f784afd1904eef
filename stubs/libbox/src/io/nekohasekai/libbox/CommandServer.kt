// Stand-in for the native tunnel library (libbox): the command server. It keeps the engine's last
// log lines and serves them to command clients in this process; a client also asks it to re-run a
// urltest group of the engine it serves. Like the native command socket, it is found in the base
// directory that Libbox.setup names.
package io.nekohasekai.libbox

import go.Seq
import java.util.concurrent.CopyOnWriteArrayList

class CommandServer(private val handler: CommandServerHandler, private val maxLines: Int) {
    val refnum: Int = Seq.track(this)

    private val lines = ArrayDeque<String>()
    private val clients = CopyOnWriteArrayList<CommandClient>()

    @Volatile
    private var service: BoxService? = null

    private val basePath = Libbox.setupOptions?.basePath

    /** Takes over as the process's command server; one that still runs is closed. */
    fun start() {
        val previous = synchronized(CommandServer) {
            active.also { active = this }
        }
        if (previous != null && previous !== this) previous.close()
    }

    fun setService(service: BoxService?) {
        this.service = service
    }

    fun resetLog() {
        synchronized(lines) { lines.clear() }
    }

    fun writeMessage(message: String) {
        synchronized(lines) {
            lines.addLast(message)
            while (lines.size > maxLines.coerceAtLeast(1)) lines.removeFirst()
        }
        clients.forEach { it.deliver(listOf(message)) }
    }

    fun close() {
        synchronized(CommandServer) {
            if (active === this) active = null
        }
        service = null
        clients.forEach { it.serverClosed() }
        clients.clear()
    }

    internal fun attach(client: CommandClient) {
        clients.add(client)
        client.deliver(synchronized(lines) { lines.toList() })
    }

    internal fun detach(client: CommandClient) {
        clients.remove(client)
    }

    internal fun urlTest(groupTag: String) {
        val service = service ?: throw IllegalStateException("service not started")
        service.urlTest(groupTag)
    }

    internal companion object {
        @Volatile
        var active: CommandServer? = null

        /** The command server in [basePath] (the current base directory by default), if one runs. */
        fun running(basePath: String? = Libbox.setupOptions?.basePath): CommandServer? =
            active?.takeIf { it.basePath == basePath }

        /** Where an engine's log lines go: the running command server in its base directory, if any. */
        fun log(message: String, basePath: String?) {
            running(basePath)?.writeMessage(message)
        }
    }
}
