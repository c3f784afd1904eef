// Stand-in for the native tunnel library (libbox): the system HTTP proxy state a handler reports.
package io.nekohasekai.libbox

class SystemProxyStatus {
    var available: Boolean = false
    var enabled: Boolean = false
}
