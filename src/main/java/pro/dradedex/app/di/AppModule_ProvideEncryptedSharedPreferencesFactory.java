/*
 * Supplies SharedPreferences built from a Context: get() pulls the context from the stored
 * provider and passes it to the static provideEncryptedSharedPreferences, which calls the module
 * and rejects a null result.
 */
package pro.dradedex.app.di;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Provides SharedPreferences through AppModule.provideEncryptedSharedPreferences. The application context comes from ApplicationContextModule.
 */
public final class AppModule_ProvideEncryptedSharedPreferencesFactory implements Factory<SharedPreferences> {
  private final Provider<Context> contextProvider;

  public AppModule_ProvideEncryptedSharedPreferencesFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPreferences get() {
    // Nothing is cached, so every get() fetches the context again and asks the module for
    // preferences anew.
    return provideEncryptedSharedPreferences(contextProvider.get());
  }

  public static AppModule_ProvideEncryptedSharedPreferencesFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideEncryptedSharedPreferencesFactory(contextProvider);
  }

  /**
   * Static entry for callers that already hold a Context; checkNotNullFromProvides throws
   * NullPointerException if the module returns null.
   */
  public static SharedPreferences provideEncryptedSharedPreferences(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideEncryptedSharedPreferences(context));
  }
}
