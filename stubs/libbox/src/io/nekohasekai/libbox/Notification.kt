// Stand-in for the native tunnel library (libbox): a notification the engine asks the platform to
// post (PlatformInterface.sendNotification).
package io.nekohasekai.libbox

class Notification(
    /** Notification channel id. */
    val identifier: String,
    val typeID: Int,
    val title: String,
    val subtitle: String,
    val body: String,
    val openURL: String,
)
