/*
 * Supplies StatisticsViewModel objects to Dagger from four providers: the VPN connection manager
 * and the auth, dashboard and device repositories. Each get call reads one value from every
 * provider in constructor order and passes them to newInstance, which just invokes the
 * constructor. The factory keeps no state besides the final provider fields assigned once.
 */
package pro.dradedex.app.ui.statistics;

import dagger.internal.Factory;
import dagger.internal.Provider;

import pro.dradedex.app.domain.repository.AuthRepository;
import pro.dradedex.app.domain.repository.DashboardRepository;
import pro.dradedex.app.domain.repository.DeviceRepository;
import pro.dradedex.app.service.VpnConnectionManager;

public final class StatisticsViewModel_Factory implements Factory<StatisticsViewModel> {
  private final Provider<VpnConnectionManager> vpnConnectionManagerProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<DashboardRepository> dashboardRepositoryProvider;

  private final Provider<DeviceRepository> deviceRepositoryProvider;

  public StatisticsViewModel_Factory(Provider<VpnConnectionManager> vpnConnectionManagerProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<DashboardRepository> dashboardRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider) {
    this.vpnConnectionManagerProvider = vpnConnectionManagerProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.dashboardRepositoryProvider = dashboardRepositoryProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
  }

  @Override
  public StatisticsViewModel get() {
    // The arguments are evaluated left to right. If a provider throws, the later providers are not
    // queried and no view model is created.
    return newInstance(vpnConnectionManagerProvider.get(), authRepositoryProvider.get(), dashboardRepositoryProvider.get(), deviceRepositoryProvider.get());
  }

  /**
   * Only stores the providers; no dependency is resolved until get runs.
   */
  public static StatisticsViewModel_Factory create(
      Provider<VpnConnectionManager> vpnConnectionManagerProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<DashboardRepository> dashboardRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider) {
    return new StatisticsViewModel_Factory(vpnConnectionManagerProvider, authRepositoryProvider, dashboardRepositoryProvider, deviceRepositoryProvider);
  }

  /**
   * Builds the view model from dependencies that are already resolved, bypassing the providers
   * entirely.
   */
  public static StatisticsViewModel newInstance(VpnConnectionManager vpnConnectionManager,
      AuthRepository authRepository, DashboardRepository dashboardRepository,
      DeviceRepository deviceRepository) {
    return new StatisticsViewModel(vpnConnectionManager, authRepository, dashboardRepository, deviceRepository);
  }
}
