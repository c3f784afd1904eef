/*
 * Builds VpnConnectionManager instances for Dagger from fifteen dependency providers. The
 * constructor, or the static create method, stores one Provider per dependency. Each get() then
 * asks every provider for a value, in the same order as the VpnConnectionManager constructor's
 * parameters, and hands the values to newInstance, which calls that constructor. The factory keeps
 * no manager of its own, so each get() yields a new one. Whether the dependencies inside it are
 * shared depends on how each provider was bound. newInstance can also be called directly when all
 * fifteen values are already at hand.
 */
package pro.dradedex.app.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.ConnectionPool;

import pro.dradedex.app.auth.SessionManager;
import pro.dradedex.app.data.api.DradeDexApi;
import pro.dradedex.app.data.local.DeviceIdentity;
import pro.dradedex.app.data.local.SecureStorage;
import pro.dradedex.app.domain.repository.AuthRepository;
import pro.dradedex.app.domain.repository.DashboardRepository;

public final class VpnConnectionManager_Factory implements Factory<VpnConnectionManager> {
  /**
   * Providers are stored rather than resolved values, so nothing is fetched until get() runs, and
   * then each field is read exactly once per call.
   */
  private final Provider<Context> contextProvider;

  private final Provider<ProfileBridge> profileBridgeProvider;

  private final Provider<VpnCredentialManager> credentialManagerProvider;

  private final Provider<SecureStorage> secureStorageProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  /**
   * The field is named authServiceProvider but holds a Provider of LibboxAuthServiceProvider. Its
   * get() yields that object, which newInstance passes on as the constructor's authServiceProvider
   * argument.
   */
  private final Provider<LibboxAuthServiceProvider> authServiceProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  private final Provider<ConnectionLogger> connectionLoggerProvider;

  private final Provider<DradeDexApi> apiProvider;

  private final Provider<DeviceIdentity> deviceIdentityProvider;

  private final Provider<DashboardRepository> dashboardRepositoryProvider;

  private final Provider<TokenRefreshAlarmManager> tokenRefreshAlarmProvider;

  private final Provider<TunOwnershipSupervisor> tunOwnershipSupervisorProvider;

  private final Provider<PurgeCoordinator> purgeCoordinatorProvider;

  /**
   * Supplies the OkHttp ConnectionPool handed to the manager; whether the pool is shared with
   * other clients is decided by its binding, not by this factory.
   */
  private final Provider<ConnectionPool> httpConnectionPoolProvider;

  /**
   * Takes the providers by position and stores them unchanged. Nothing is checked for null here,
   * so a null provider only fails later, when get() calls it.
   */
  public VpnConnectionManager_Factory(Provider<Context> contextProvider,
      Provider<ProfileBridge> profileBridgeProvider,
      Provider<VpnCredentialManager> credentialManagerProvider,
      Provider<SecureStorage> secureStorageProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<LibboxAuthServiceProvider> authServiceProvider,
      Provider<SessionManager> sessionManagerProvider,
      Provider<ConnectionLogger> connectionLoggerProvider, Provider<DradeDexApi> apiProvider,
      Provider<DeviceIdentity> deviceIdentityProvider,
      Provider<DashboardRepository> dashboardRepositoryProvider,
      Provider<TokenRefreshAlarmManager> tokenRefreshAlarmProvider,
      Provider<TunOwnershipSupervisor> tunOwnershipSupervisorProvider,
      Provider<PurgeCoordinator> purgeCoordinatorProvider,
      Provider<ConnectionPool> httpConnectionPoolProvider) {
    // Once these final fields are set the factory is immutable, so one instance can serve any
    // number of get() calls.
    this.contextProvider = contextProvider;
    this.profileBridgeProvider = profileBridgeProvider;
    this.credentialManagerProvider = credentialManagerProvider;
    this.secureStorageProvider = secureStorageProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.authServiceProvider = authServiceProvider;
    this.sessionManagerProvider = sessionManagerProvider;
    this.connectionLoggerProvider = connectionLoggerProvider;
    this.apiProvider = apiProvider;
    this.deviceIdentityProvider = deviceIdentityProvider;
    this.dashboardRepositoryProvider = dashboardRepositoryProvider;
    this.tokenRefreshAlarmProvider = tokenRefreshAlarmProvider;
    this.tunOwnershipSupervisorProvider = tunOwnershipSupervisorProvider;
    this.purgeCoordinatorProvider = purgeCoordinatorProvider;
    this.httpConnectionPoolProvider = httpConnectionPoolProvider;
  }

  @Override
  public VpnConnectionManager get() {
    // Each call resolves all fifteen providers from left to right and builds a fresh manager. If
    // any provider throws, no manager is created and the exception propagates out of get().
    return newInstance(contextProvider.get(), profileBridgeProvider.get(), credentialManagerProvider.get(), secureStorageProvider.get(), authRepositoryProvider.get(), authServiceProvider.get(), sessionManagerProvider.get(), connectionLoggerProvider.get(), apiProvider.get(), deviceIdentityProvider.get(), dashboardRepositoryProvider.get(), tokenRefreshAlarmProvider.get(), tunOwnershipSupervisorProvider.get(), purgeCoordinatorProvider.get(), httpConnectionPoolProvider.get());
  }

  /**
   * Static equivalent of the constructor with no caching: two create calls give two independent
   * factories.
   */
  public static VpnConnectionManager_Factory create(Provider<Context> contextProvider,
      Provider<ProfileBridge> profileBridgeProvider,
      Provider<VpnCredentialManager> credentialManagerProvider,
      Provider<SecureStorage> secureStorageProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<LibboxAuthServiceProvider> authServiceProvider,
      Provider<SessionManager> sessionManagerProvider,
      Provider<ConnectionLogger> connectionLoggerProvider, Provider<DradeDexApi> apiProvider,
      Provider<DeviceIdentity> deviceIdentityProvider,
      Provider<DashboardRepository> dashboardRepositoryProvider,
      Provider<TokenRefreshAlarmManager> tokenRefreshAlarmProvider,
      Provider<TunOwnershipSupervisor> tunOwnershipSupervisorProvider,
      Provider<PurgeCoordinator> purgeCoordinatorProvider,
      Provider<ConnectionPool> httpConnectionPoolProvider) {
    return new VpnConnectionManager_Factory(contextProvider, profileBridgeProvider, credentialManagerProvider, secureStorageProvider, authRepositoryProvider, authServiceProvider, sessionManagerProvider, connectionLoggerProvider, apiProvider, deviceIdentityProvider, dashboardRepositoryProvider, tokenRefreshAlarmProvider, tunOwnershipSupervisorProvider, purgeCoordinatorProvider, httpConnectionPoolProvider);
  }

  /**
   * get() delegates here, so this is the one place where the argument order must match
   * VpnConnectionManager's constructor.
   */
  public static VpnConnectionManager newInstance(Context context, ProfileBridge profileBridge,
      VpnCredentialManager credentialManager, SecureStorage secureStorage,
      AuthRepository authRepository, LibboxAuthServiceProvider authServiceProvider,
      SessionManager sessionManager, ConnectionLogger connectionLogger, DradeDexApi api,
      DeviceIdentity deviceIdentity, DashboardRepository dashboardRepository,
      TokenRefreshAlarmManager tokenRefreshAlarm, TunOwnershipSupervisor tunOwnershipSupervisor,
      PurgeCoordinator purgeCoordinator, ConnectionPool httpConnectionPool) {
    return new VpnConnectionManager(context, profileBridge, credentialManager, secureStorage, authRepository, authServiceProvider, sessionManager, connectionLogger, api, deviceIdentity, dashboardRepository, tokenRefreshAlarm, tunOwnershipSupervisor, purgeCoordinator, httpConnectionPool);
  }
}
