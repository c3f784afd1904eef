/*
 * Default app-level toggles, with only notifications enabled out of the box.
 */
package pro.dradedex.app.ui.settings

data class AppSettings(
    val connectOnBoot: Boolean = false,
    val killSwitch: Boolean = false,
    val notificationsEnabled: Boolean = true
)
