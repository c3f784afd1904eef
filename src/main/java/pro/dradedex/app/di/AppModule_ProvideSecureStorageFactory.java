/*
 * Turns SharedPreferences into SecureStorage: get() resolves the preferences through the stored
 * provider and hands them to the static provideSecureStorage, which delegates to the module and
 * refuses a null result.
 */
package pro.dradedex.app.di;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import pro.dradedex.app.data.local.SecureStorage;

/**
 * Provides SecureStorage through AppModule.provideSecureStorage.
 */
public final class AppModule_ProvideSecureStorageFactory implements Factory<SecureStorage> {
  private final Provider<SharedPreferences> prefsProvider;

  public AppModule_ProvideSecureStorageFactory(Provider<SharedPreferences> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  @Override
  public SecureStorage get() {
    // Each call resolves the preferences and asks the module again; this class holds no built
    // instance.
    return provideSecureStorage(prefsProvider.get());
  }

  public static AppModule_ProvideSecureStorageFactory create(Provider<SharedPreferences> prefsProvider) {
    return new AppModule_ProvideSecureStorageFactory(prefsProvider);
  }

  /**
   * Usable without a factory object when the preferences are already at hand.
   */
  public static SecureStorage provideSecureStorage(SharedPreferences prefs) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSecureStorage(prefs));
  }
}
