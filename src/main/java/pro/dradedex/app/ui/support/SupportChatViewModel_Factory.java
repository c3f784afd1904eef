/*
 * Builds SupportChatViewModel instances for Dagger. The factory keeps providers for the auth
 * repository and the API. Each get call pulls one value from each provider and passes them to
 * newInstance, which calls the view model's constructor; create only wraps the given providers.
 */
package pro.dradedex.app.ui.support;

import dagger.internal.Factory;
import dagger.internal.Provider;

import pro.dradedex.app.data.api.DradeDexApi;
import pro.dradedex.app.domain.repository.AuthRepository;

public final class SupportChatViewModel_Factory implements Factory<SupportChatViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<DradeDexApi> apiProvider;

  public SupportChatViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<DradeDexApi> apiProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public SupportChatViewModel get() {
    // The providers are queried on every call, so each get returns a new view model. The argument
    // order must match the constructor.
    return newInstance(authRepositoryProvider.get(), apiProvider.get());
  }

  public static SupportChatViewModel_Factory create(
      Provider<AuthRepository> authRepositoryProvider, Provider<DradeDexApi> apiProvider) {
    return new SupportChatViewModel_Factory(authRepositoryProvider, apiProvider);
  }

  public static SupportChatViewModel newInstance(AuthRepository authRepository, DradeDexApi api) {
    return new SupportChatViewModel(authRepository, api);
  }
}
