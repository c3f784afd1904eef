/*
 * Suspends while collecting the settings view model's VPN settings requests, opening the system
 * VPN settings screen for each emission.
 */
package pro.dradedex.app.ui.main

import android.content.Context
import android.content.Intent
import android.provider.Settings
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.flow.collectLatest
import pro.dradedex.app.ui.settings.SettingsViewModel

/**
 * Collect VPN settings requests from SettingsViewModel.
 */
suspend fun collectVpnSettings(settingsViewModel: SettingsViewModel, context: Context) {
  settingsViewModel.openVpnSettings.collectLatest {
    try {
      context.startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
    } catch (e: Exception) {
      SentryLogcatAdapter.w("Settings", "Cannot open VPN settings: ${e.message}")
    }
  }
}
