/*
 * Supplies fixed English copy for an always-on VPN settings entry and a confirm/dismiss dialog,
 * and decides whether that dialog should be shown.
 */
package pro.dradedex.app.ui.settings

/** Copy and gating for background-survival education. */
internal object OemBackgroundEducation {

    const val ALWAYS_ON_SETTINGS_TITLE = "Always-on VPN"
    const val ALWAYS_ON_SETTINGS_DESCRIPTION =
        "Optional. Helps the phone restart VPN if the system stops it. " +
            "Open system VPN settings to enable — not required for everyday use."

    const val ALWAYS_ON_DIALOG_TITLE = "Keep VPN ready in the background?"
    const val ALWAYS_ON_DIALOG_MESSAGE =
        "Some phones pause VPN when the screen is off.\n\n" +
            "Always-on VPN is an optional system setting that can restart DradeDex. " +
            "It is not required, and it does not mean you are Protected on its own."
    const val ALWAYS_ON_DIALOG_CONFIRM = "Open settings"
    const val ALWAYS_ON_DIALOG_DISMISS = "Not now"

    /** Show prompt only when VPN is intended on and it was not dismissed for the current version. */
    fun shouldShowAlwaysOnPrompt(
        vpnIntendedOn: Boolean,
        dismissedVersion: String?,
        currentVersion: String,
    ): Boolean {
        if (!vpnIntendedOn) return false
        // A blank current version suppresses the prompt, whatever the dismissed value is.
        if (currentVersion.isBlank()) return false
        // The dismissed value is trimmed and null becomes empty before comparing. For example,
        // dismissed " 1.2 " against current "1.2" gives false and no prompt. A null dismissed
        // value never matches a non-blank current version, so the prompt shows.
        return dismissedVersion?.trim().orEmpty() != currentVersion
    }
}
