/*
 * Builds a TokenAuthenticator through NetworkModule.provideTokenAuthenticator from three
 * dependencies: SecureStorage, a TokenRefreshCoordinator and the SessionManager. The factory holds
 * only their providers; each get() resolves all three and calls the static method, so the
 * authenticator is built again per call unless the binding is scoped elsewhere. create() is the
 * static way to wire the providers into a factory.
 */
package pro.dradedex.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import pro.dradedex.app.auth.SessionManager;
import pro.dradedex.app.data.api.TokenAuthenticator;
import pro.dradedex.app.data.api.TokenRefreshCoordinator;
import pro.dradedex.app.data.local.SecureStorage;

/**
 * Provides TokenAuthenticator through NetworkModule.provideTokenAuthenticator.
 */
public final class NetworkModule_ProvideTokenAuthenticatorFactory implements Factory<TokenAuthenticator> {
  private final Provider<SecureStorage> secureStorageProvider;

  private final Provider<TokenRefreshCoordinator> refreshCoordinatorProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  public NetworkModule_ProvideTokenAuthenticatorFactory(Provider<SecureStorage> secureStorageProvider,
      Provider<TokenRefreshCoordinator> refreshCoordinatorProvider,
      Provider<SessionManager> sessionManagerProvider) {
    this.secureStorageProvider = secureStorageProvider;
    this.refreshCoordinatorProvider = refreshCoordinatorProvider;
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public TokenAuthenticator get() {
    // The three providers are read in argument order on each call; a provider that throws stops
    // the build before the module method runs.
    return provideTokenAuthenticator(secureStorageProvider.get(), refreshCoordinatorProvider.get(), sessionManagerProvider.get());
  }

  public static NetworkModule_ProvideTokenAuthenticatorFactory create(Provider<SecureStorage> secureStorageProvider,
      Provider<TokenRefreshCoordinator> refreshCoordinatorProvider,
      Provider<SessionManager> sessionManagerProvider) {
    return new NetworkModule_ProvideTokenAuthenticatorFactory(secureStorageProvider, refreshCoordinatorProvider, sessionManagerProvider);
  }

  public static TokenAuthenticator provideTokenAuthenticator(SecureStorage secureStorage, TokenRefreshCoordinator refreshCoordinator, SessionManager sessionManager) {
    // checkNotNullFromProvides turns a null from the module method into a NullPointerException at
    // this point.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideTokenAuthenticator(secureStorage, refreshCoordinator, sessionManager));
  }
}
