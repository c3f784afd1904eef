/*
 * Builds ServersViewModel instances from four Dagger providers: the server repository, secure
 * storage, dashboard repository and VPN connection manager. The constructor and create only store
 * the providers. get resolves all four in that order and passes them to newInstance, which calls
 * the view model's constructor with the arguments in the same positional order. Callers that
 * already hold the dependencies can call newInstance directly.
 */
package pro.dradedex.app.ui.servers;

import dagger.internal.Factory;
import dagger.internal.Provider;

import pro.dradedex.app.data.local.SecureStorage;
import pro.dradedex.app.domain.repository.DashboardRepository;
import pro.dradedex.app.domain.repository.ServerRepository;
import pro.dradedex.app.service.VpnConnectionManager;

public final class ServersViewModel_Factory implements Factory<ServersViewModel> {
  private final Provider<ServerRepository> serverRepositoryProvider;

  private final Provider<SecureStorage> secureStorageProvider;

  private final Provider<DashboardRepository> dashboardRepositoryProvider;

  private final Provider<VpnConnectionManager> vpnConnectionManagerProvider;

  public ServersViewModel_Factory(Provider<ServerRepository> serverRepositoryProvider,
      Provider<SecureStorage> secureStorageProvider,
      Provider<DashboardRepository> dashboardRepositoryProvider,
      Provider<VpnConnectionManager> vpnConnectionManagerProvider) {
    this.serverRepositoryProvider = serverRepositoryProvider;
    this.secureStorageProvider = secureStorageProvider;
    this.dashboardRepositoryProvider = dashboardRepositoryProvider;
    this.vpnConnectionManagerProvider = vpnConnectionManagerProvider;
  }

  /**
   * No caching happens here: every call asks each provider again and returns a new view model.
   */
  @Override
  public ServersViewModel get() {
    return newInstance(serverRepositoryProvider.get(), secureStorageProvider.get(), dashboardRepositoryProvider.get(), vpnConnectionManagerProvider.get());
  }

  /**
   * Static counterpart of the constructor; it stores the four providers without resolving them.
   */
  public static ServersViewModel_Factory create(
      Provider<ServerRepository> serverRepositoryProvider,
      Provider<SecureStorage> secureStorageProvider,
      Provider<DashboardRepository> dashboardRepositoryProvider,
      Provider<VpnConnectionManager> vpnConnectionManagerProvider) {
    return new ServersViewModel_Factory(serverRepositoryProvider, secureStorageProvider, dashboardRepositoryProvider, vpnConnectionManagerProvider);
  }

  /**
   * All four parameter types are distinct, so misordered arguments fail to compile instead of
   * silently swapping dependencies.
   */
  public static ServersViewModel newInstance(ServerRepository serverRepository,
      SecureStorage secureStorage, DashboardRepository dashboardRepository,
      VpnConnectionManager vpnConnectionManager) {
    return new ServersViewModel(serverRepository, secureStorage, dashboardRepository, vpnConnectionManager);
  }
}
