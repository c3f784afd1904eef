package pro.dradedex.app.domain.model

/** Recommended remedy for an error. */
enum class ErrorAction {
    /** No action — pure informational message. */
    NONE,
    /** Simply retry. */
    RETRY,
    /** Re-authenticate. */
    RELOGIN,
    /** Open the account screen. */
    VIEW_ACCOUNT,
    /** Open device management. */
    MANAGE_DEVICES,
    /** Switch to the device that is using VPN. */
    SWITCH_DEVICE,
    /** Contact support. */
    CONTACT_SUPPORT,
    /** Check network / firewall settings. */
    CHECK_CONNECTION,
    /** Fix device date/time and retry. */
    CHECK_DEVICE_TIME,
    /** Ask user to try a different server. */
    TRY_DIFFERENT_SERVER,
    /** Ask user to retry later. */
    TRY_LATER,
    /** Restart the app. */
    RESTART_APP,
    /** Report the problem. */
    REPORT,
}
