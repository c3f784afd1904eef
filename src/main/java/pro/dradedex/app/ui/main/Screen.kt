/*
 * Sealed set of singleton destinations, each pairing a route string with a display title.
 */
package pro.dradedex.app.ui.main

/**
 * All nine route strings are distinct lowercase keys, while titles are user-facing text, such as
 * "Account & Usage" for account_usage.
 */
sealed class Screen(val route: String, val title: String) {
    data object Home : Screen("home", "Home")
    data object Servers : Screen("servers", "Servers")
    data object Statistics : Screen("statistics", "Statistics")
    data object Account : Screen("account", "Account")
    data object AccountUsage : Screen("account_usage", "Account & Usage")
    data object Devices : Screen("devices", "My Devices")
    data object Settings : Screen("settings", "Settings")
    data object SupportChat : Screen("support_chat", "Support")
    data object LoginMethods : Screen("login_methods", "Login Methods")
}
