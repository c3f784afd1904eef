package io.nekohasekai.sfa.constant

/** Lifecycle of the VPN service, as BoxService publishes it to bound clients. */
enum class Status {
    /**
     * ServiceBinder also reports Stopped while no status has been posted.
     */
    Stopped,
    Starting,
    Started,
    Stopping,
}
