/*
 * Builds PaymentViewModel instances from six Dagger providers: the API client, secure storage,
 * device identity, and the subscription, auth and dashboard repositories. The constructor and
 * create only store the providers. get resolves all six in that order and passes them to
 * newInstance, which calls the view model's constructor with the arguments in the same positional
 * order. Callers that already hold the six dependencies can call newInstance directly and bypass
 * the providers.
 */
package pro.dradedex.app.ui.payment;

import dagger.internal.Factory;
import dagger.internal.Provider;

import pro.dradedex.app.data.api.DradeDexApi;
import pro.dradedex.app.data.local.DeviceIdentity;
import pro.dradedex.app.data.local.SecureStorage;
import pro.dradedex.app.domain.repository.AuthRepository;
import pro.dradedex.app.domain.repository.DashboardRepository;
import pro.dradedex.app.domain.repository.SubscriptionRepository;

public final class PaymentViewModel_Factory implements Factory<PaymentViewModel> {
  private final Provider<DradeDexApi> apiProvider;

  private final Provider<SecureStorage> secureStorageProvider;

  private final Provider<DeviceIdentity> deviceIdentityProvider;

  private final Provider<SubscriptionRepository> subscriptionRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<DashboardRepository> dashboardRepositoryProvider;

  public PaymentViewModel_Factory(Provider<DradeDexApi> apiProvider,
      Provider<SecureStorage> secureStorageProvider,
      Provider<DeviceIdentity> deviceIdentityProvider,
      Provider<SubscriptionRepository> subscriptionRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<DashboardRepository> dashboardRepositoryProvider) {
    this.apiProvider = apiProvider;
    this.secureStorageProvider = secureStorageProvider;
    this.deviceIdentityProvider = deviceIdentityProvider;
    this.subscriptionRepositoryProvider = subscriptionRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.dashboardRepositoryProvider = dashboardRepositoryProvider;
  }

  /**
   * No caching happens here: every call asks each provider again and builds a new view model, so
   * any reuse must come from the caller or from scoped providers.
   */
  @Override
  public PaymentViewModel get() {
    return newInstance(apiProvider.get(), secureStorageProvider.get(), deviceIdentityProvider.get(), subscriptionRepositoryProvider.get(), authRepositoryProvider.get(), dashboardRepositoryProvider.get());
  }

  /**
   * Static counterpart of the constructor; it stores the six providers without calling any of
   * them.
   */
  public static PaymentViewModel_Factory create(Provider<DradeDexApi> apiProvider,
      Provider<SecureStorage> secureStorageProvider,
      Provider<DeviceIdentity> deviceIdentityProvider,
      Provider<SubscriptionRepository> subscriptionRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<DashboardRepository> dashboardRepositoryProvider) {
    return new PaymentViewModel_Factory(apiProvider, secureStorageProvider, deviceIdentityProvider, subscriptionRepositoryProvider, authRepositoryProvider, dashboardRepositoryProvider);
  }

  /**
   * Arguments must follow the PaymentViewModel constructor order; since all six parameter types
   * differ, a misordered call fails to compile instead of silently swapping dependencies.
   */
  public static PaymentViewModel newInstance(DradeDexApi api, SecureStorage secureStorage,
      DeviceIdentity deviceIdentity, SubscriptionRepository subscriptionRepository,
      AuthRepository authRepository, DashboardRepository dashboardRepository) {
    return new PaymentViewModel(api, secureStorage, deviceIdentity, subscriptionRepository, authRepository, dashboardRepository);
  }
}
