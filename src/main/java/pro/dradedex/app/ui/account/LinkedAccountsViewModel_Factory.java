/*
 * Produces LinkedAccountsViewModel instances for Dagger from providers of the API client, secure
 * storage, and the Google and Telegram auth services. Each get() resolves the four providers in
 * that order and hands them to newInstance, which calls the view model constructor. A new view
 * model is returned every time, while the factory itself stays reusable.
 */
package pro.dradedex.app.ui.account;

import dagger.internal.Factory;
import dagger.internal.Provider;

import pro.dradedex.app.auth.google.GoogleAuthService;
import pro.dradedex.app.auth.telegram.TelegramAuthService;
import pro.dradedex.app.data.api.DradeDexApi;
import pro.dradedex.app.data.local.SecureStorage;

public final class LinkedAccountsViewModel_Factory implements Factory<LinkedAccountsViewModel> {
  private final Provider<DradeDexApi> apiProvider;

  private final Provider<SecureStorage> secureStorageProvider;

  /**
   * The two auth-service providers are resolved only inside get(), so neither service is obtained
   * until a view model is actually requested.
   */
  private final Provider<GoogleAuthService> googleAuthProvider;

  private final Provider<TelegramAuthService> telegramAuthProvider;

  public LinkedAccountsViewModel_Factory(Provider<DradeDexApi> apiProvider,
      Provider<SecureStorage> secureStorageProvider,
      Provider<GoogleAuthService> googleAuthProvider,
      Provider<TelegramAuthService> telegramAuthProvider) {
    this.apiProvider = apiProvider;
    this.secureStorageProvider = secureStorageProvider;
    this.googleAuthProvider = googleAuthProvider;
    this.telegramAuthProvider = telegramAuthProvider;
  }

  @Override
  public LinkedAccountsViewModel get() {
    return newInstance(apiProvider.get(), secureStorageProvider.get(), googleAuthProvider.get(), telegramAuthProvider.get());
  }

  public static LinkedAccountsViewModel_Factory create(Provider<DradeDexApi> apiProvider,
      Provider<SecureStorage> secureStorageProvider,
      Provider<GoogleAuthService> googleAuthProvider,
      Provider<TelegramAuthService> telegramAuthProvider) {
    return new LinkedAccountsViewModel_Factory(apiProvider, secureStorageProvider, googleAuthProvider, telegramAuthProvider);
  }

  /**
   * Direct construction from already-resolved values; the parameter order is the one the view
   * model constructor expects.
   */
  public static LinkedAccountsViewModel newInstance(DradeDexApi api, SecureStorage secureStorage,
      GoogleAuthService googleAuth, TelegramAuthService telegramAuth) {
    return new LinkedAccountsViewModel(api, secureStorage, googleAuth, telegramAuth);
  }
}
