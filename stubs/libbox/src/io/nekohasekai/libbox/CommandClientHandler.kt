// Stand-in for the native tunnel library (libbox): what a command client reports to the app.
package io.nekohasekai.libbox

interface CommandClientHandler {
    fun connected()

    fun disconnected(message: String?)

    fun writeLogs(messages: List<String>)
}
