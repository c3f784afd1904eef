// Stand-in for the native tunnel library (libbox): the app's side of the command server.
package io.nekohasekai.libbox

interface CommandServerHandler {
    fun serviceReload()

    fun postServiceClose()

    fun getSystemProxyStatus(): SystemProxyStatus

    fun setSystemProxyEnabled(isEnabled: Boolean)
}
