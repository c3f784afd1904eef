/*
 * Supplies SettingsViewModel objects to Dagger from four providers: shared preferences, the
 * connection logger, secure storage and the VPN connection manager. Each get call asks every
 * provider for one value and hands the four to newInstance, which only calls the constructor. The
 * only state is the four final provider fields, set once in the constructor.
 */
package pro.dradedex.app.ui.settings;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;

import pro.dradedex.app.data.local.SecureStorage;
import pro.dradedex.app.service.ConnectionLogger;
import pro.dradedex.app.service.VpnConnectionManager;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<SharedPreferences> prefsProvider;

  private final Provider<ConnectionLogger> connectionLoggerProvider;

  private final Provider<SecureStorage> secureStorageProvider;

  private final Provider<VpnConnectionManager> vpnConnectionManagerProvider;

  public SettingsViewModel_Factory(Provider<SharedPreferences> prefsProvider,
      Provider<ConnectionLogger> connectionLoggerProvider,
      Provider<SecureStorage> secureStorageProvider,
      Provider<VpnConnectionManager> vpnConnectionManagerProvider) {
    this.prefsProvider = prefsProvider;
    this.connectionLoggerProvider = connectionLoggerProvider;
    this.secureStorageProvider = secureStorageProvider;
    this.vpnConnectionManagerProvider = vpnConnectionManagerProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Java evaluates these arguments left to right, matching the constructor order. An exception
    // from any provider stops the call before the view model is built.
    return newInstance(prefsProvider.get(), connectionLoggerProvider.get(), secureStorageProvider.get(), vpnConnectionManagerProvider.get());
  }

  /**
   * The static create method only wraps the providers and does no lookups; values are fetched
   * later, on each get.
   */
  public static SettingsViewModel_Factory create(Provider<SharedPreferences> prefsProvider,
      Provider<ConnectionLogger> connectionLoggerProvider,
      Provider<SecureStorage> secureStorageProvider,
      Provider<VpnConnectionManager> vpnConnectionManagerProvider) {
    return new SettingsViewModel_Factory(prefsProvider, connectionLoggerProvider, secureStorageProvider, vpnConnectionManagerProvider);
  }

  /**
   * Lets callers that already hold all four dependencies build the view model directly.
   */
  public static SettingsViewModel newInstance(SharedPreferences prefs,
      ConnectionLogger connectionLogger, SecureStorage secureStorage,
      VpnConnectionManager vpnConnectionManager) {
    return new SettingsViewModel(prefs, connectionLogger, secureStorage, vpnConnectionManager);
  }
}
