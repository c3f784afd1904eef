// Stand-in for the native tunnel library (libbox): what the engine needs from the platform, which
// the app's VPN service implements.
package io.nekohasekai.libbox

interface PlatformInterface {
    /** Opens the TUN interface and returns its file descriptor. */
    fun openTun(options: TunOptions): Int

    fun sendNotification(notification: Notification)
}
