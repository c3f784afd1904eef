/*
 * Builds LoginViewModel instances from a SavedStateHandle, the auth repository, two sign-in
 * services and secure storage. get() pulls one value from each of the five providers and passes
 * them to newInstance, which calls the view model constructor. create() builds the factory from
 * the providers.
 */
package pro.dradedex.app.ui.login;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import pro.dradedex.app.auth.google.GoogleAuthService;
import pro.dradedex.app.auth.telegram.TelegramDeepLinkAuthService;
import pro.dradedex.app.data.local.SecureStorage;
import pro.dradedex.app.domain.repository.AuthRepository;

public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  /**
   * The SavedStateHandle comes through a provider like the other dependencies, so the factory
   * holds no handle itself. Each get() uses whatever the provider returns at that time.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<TelegramDeepLinkAuthService> telegramDeepLinkAuthProvider;

  private final Provider<GoogleAuthService> googleAuthProvider;

  private final Provider<SecureStorage> secureStorageProvider;

  public LoginViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<TelegramDeepLinkAuthService> telegramDeepLinkAuthProvider,
      Provider<GoogleAuthService> googleAuthProvider,
      Provider<SecureStorage> secureStorageProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.telegramDeepLinkAuthProvider = telegramDeepLinkAuthProvider;
    this.googleAuthProvider = googleAuthProvider;
    this.secureStorageProvider = secureStorageProvider;
  }

  /**
   * Providers are called left to right, saved state first and secure storage last. If one throws,
   * the later ones are not called and no view model is made.
   */
  @Override
  public LoginViewModel get() {
    return newInstance(savedStateHandleProvider.get(), authRepositoryProvider.get(), telegramDeepLinkAuthProvider.get(), googleAuthProvider.get(), secureStorageProvider.get());
  }

  public static LoginViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<TelegramDeepLinkAuthService> telegramDeepLinkAuthProvider,
      Provider<GoogleAuthService> googleAuthProvider,
      Provider<SecureStorage> secureStorageProvider) {
    return new LoginViewModel_Factory(savedStateHandleProvider, authRepositoryProvider, telegramDeepLinkAuthProvider, googleAuthProvider, secureStorageProvider);
  }

  /**
   * Parameter order mirrors the LoginViewModel constructor. The five types are distinct, so a
   * reordering mistake is caught at compile time.
   */
  public static LoginViewModel newInstance(SavedStateHandle savedStateHandle,
      AuthRepository authRepository, TelegramDeepLinkAuthService telegramDeepLinkAuth,
      GoogleAuthService googleAuth, SecureStorage secureStorage) {
    return new LoginViewModel(savedStateHandle, authRepository, telegramDeepLinkAuth, googleAuth, secureStorage);
  }
}
