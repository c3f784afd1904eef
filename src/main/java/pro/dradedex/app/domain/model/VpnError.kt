package pro.dradedex.app.domain.model

/** Dropouts that may recover without user action. */
internal val VpnError.isDropoutRecoverable: Boolean
    get() = this is VpnError.SystemAborted ||
        this is VpnError.NetworkBlocked

/** Label classifying the kind of dropout behind this error. */
internal fun VpnError.dropoutFailureClass(): String =
    when (this) {
        is VpnError.SystemAborted -> "DROPOUT_SYSTEM_ABORT"
        is VpnError.NetworkBlocked -> "DROPOUT_NET_BLOCKED"
        is VpnError.ConnectionTimeout, is VpnError.DiscoveryTimeout -> "DROPOUT_TIMEOUT"
        is VpnError.ServerUnreachable -> "DROPOUT_SRV_UNREACHABLE"
        else -> "OTHER"
    }
