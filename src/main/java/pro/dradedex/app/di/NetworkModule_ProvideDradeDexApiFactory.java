/*
 * Derives DradeDexApi from a Retrofit instance: get() resolves Retrofit through the stored
 * provider and hands it to the static method, which asks the module for the API and rejects a null
 * result.
 */
package pro.dradedex.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import pro.dradedex.app.data.api.DradeDexApi;

import retrofit2.Retrofit;

/**
 * Provides DradeDexApi through NetworkModule.provideDradeDexApi.
 */
public final class NetworkModule_ProvideDradeDexApiFactory implements Factory<DradeDexApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideDradeDexApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public DradeDexApi get() {
    // Each call resolves Retrofit and asks the module again; this class keeps no API instance.
    return provideDradeDexApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideDradeDexApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideDradeDexApiFactory(retrofitProvider);
  }

  public static DradeDexApi provideDradeDexApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideDradeDexApi(retrofit));
  }
}
