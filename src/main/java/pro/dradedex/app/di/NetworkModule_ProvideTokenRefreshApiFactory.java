/*
 * Builds a TokenRefreshApi through NetworkModule.provideTokenRefreshApi from an OkHttpClient and a
 * Json instance. Each get() pulls both from their providers and passes them to the static method,
 * which null-checks the module's result.
 */
package pro.dradedex.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

import pro.dradedex.app.data.api.TokenRefreshApi;

/**
 * Provides TokenRefreshApi through NetworkModule.provideTokenRefreshApi. refreshClient is the @RefreshClient-qualified client.
 */
public final class NetworkModule_ProvideTokenRefreshApiFactory implements Factory<TokenRefreshApi> {
  private final Provider<OkHttpClient> refreshClientProvider;

  private final Provider<Json> jsonProvider;

  public NetworkModule_ProvideTokenRefreshApiFactory(Provider<OkHttpClient> refreshClientProvider,
      Provider<Json> jsonProvider) {
    this.refreshClientProvider = refreshClientProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public TokenRefreshApi get() {
    // The API takes its client from this factory's own refreshClientProvider, not from the
    // provider that NetworkModule_ProvideRetrofitFactory holds, so the two can be wired to
    // different clients.
    return provideTokenRefreshApi(refreshClientProvider.get(), jsonProvider.get());
  }

  public static NetworkModule_ProvideTokenRefreshApiFactory create(Provider<OkHttpClient> refreshClientProvider,
      Provider<Json> jsonProvider) {
    return new NetworkModule_ProvideTokenRefreshApiFactory(refreshClientProvider, jsonProvider);
  }

  public static TokenRefreshApi provideTokenRefreshApi(OkHttpClient refreshClient, Json json) {
    // A null from the module method fails here with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideTokenRefreshApi(refreshClient, json));
  }
}
