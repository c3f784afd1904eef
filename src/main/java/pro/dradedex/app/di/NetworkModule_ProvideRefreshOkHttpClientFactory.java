/*
 * Builds an OkHttpClient through NetworkModule.provideRefreshOkHttpClient from a
 * FailoverInterceptor and a ConnectionPool. create() wraps the two providers in a new factory.
 * Each get() pulls both dependencies from their providers and passes them to the static method,
 * which a caller can also invoke directly without a factory.
 */
package pro.dradedex.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import pro.dradedex.app.data.api.FailoverInterceptor;

/**
 * Provides OkHttpClient through NetworkModule.provideRefreshOkHttpClient.
 */
public final class NetworkModule_ProvideRefreshOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<FailoverInterceptor> failoverInterceptorProvider;

  private final Provider<ConnectionPool> connectionPoolProvider;

  public NetworkModule_ProvideRefreshOkHttpClientFactory(Provider<FailoverInterceptor> failoverInterceptorProvider,
      Provider<ConnectionPool> connectionPoolProvider) {
    this.failoverInterceptorProvider = failoverInterceptorProvider;
    this.connectionPoolProvider = connectionPoolProvider;
  }

  @Override
  public OkHttpClient get() {
    // Nothing is cached here: each call asks both providers again and calls the module method
    // again, so sharing of the client and pool depends on how those providers are bound.
    return provideRefreshOkHttpClient(failoverInterceptorProvider.get(), connectionPoolProvider.get());
  }

  public static NetworkModule_ProvideRefreshOkHttpClientFactory create(Provider<FailoverInterceptor> failoverInterceptorProvider,
      Provider<ConnectionPool> connectionPoolProvider) {
    return new NetworkModule_ProvideRefreshOkHttpClientFactory(failoverInterceptorProvider, connectionPoolProvider);
  }

  public static OkHttpClient provideRefreshOkHttpClient(FailoverInterceptor failoverInterceptor, ConnectionPool connectionPool) {
    // checkNotNullFromProvides throws a NullPointerException when the module method returns null,
    // so a null client never reaches a consumer.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideRefreshOkHttpClient(failoverInterceptor, connectionPool));
  }
}
