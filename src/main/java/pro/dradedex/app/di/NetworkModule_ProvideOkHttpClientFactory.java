/*
 * Assembles the OkHttpClient from the auth and failover interceptors, the token authenticator and
 * the connection pool. The constructor keeps four providers; get() resolves them and hands them to
 * the static method, which calls the module and throws NullPointerException if the module returns
 * null.
 */
package pro.dradedex.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import pro.dradedex.app.data.api.AuthInterceptor;
import pro.dradedex.app.data.api.FailoverInterceptor;
import pro.dradedex.app.data.api.TokenAuthenticator;

/**
 * Provides OkHttpClient through NetworkModule.provideOkHttpClient.
 */
public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<AuthInterceptor> authInterceptorProvider;

  private final Provider<FailoverInterceptor> failoverInterceptorProvider;

  private final Provider<TokenAuthenticator> tokenAuthenticatorProvider;

  /**
   * The pool comes from its own provider, so whether clients share one pool is decided by that
   * provider, not by this class.
   */
  private final Provider<ConnectionPool> connectionPoolProvider;

  public NetworkModule_ProvideOkHttpClientFactory(Provider<AuthInterceptor> authInterceptorProvider,
      Provider<FailoverInterceptor> failoverInterceptorProvider,
      Provider<TokenAuthenticator> tokenAuthenticatorProvider,
      Provider<ConnectionPool> connectionPoolProvider) {
    this.authInterceptorProvider = authInterceptorProvider;
    this.failoverInterceptorProvider = failoverInterceptorProvider;
    this.tokenAuthenticatorProvider = tokenAuthenticatorProvider;
    this.connectionPoolProvider = connectionPoolProvider;
  }

  @Override
  public OkHttpClient get() {
    // Arguments resolve left to right: auth interceptor, failover interceptor, authenticator, then
    // pool; every call resolves all four again and asks the module for a client anew.
    return provideOkHttpClient(authInterceptorProvider.get(), failoverInterceptorProvider.get(), tokenAuthenticatorProvider.get(), connectionPoolProvider.get());
  }

  public static NetworkModule_ProvideOkHttpClientFactory create(Provider<AuthInterceptor> authInterceptorProvider,
      Provider<FailoverInterceptor> failoverInterceptorProvider,
      Provider<TokenAuthenticator> tokenAuthenticatorProvider,
      Provider<ConnectionPool> connectionPoolProvider) {
    return new NetworkModule_ProvideOkHttpClientFactory(authInterceptorProvider, failoverInterceptorProvider, tokenAuthenticatorProvider, connectionPoolProvider);
  }

  /**
   * Only forwards the four objects to the module; this argument order does not itself add or order
   * anything in the client.
   */
  public static OkHttpClient provideOkHttpClient(AuthInterceptor authInterceptor, FailoverInterceptor failoverInterceptor, TokenAuthenticator tokenAuthenticator, ConnectionPool connectionPool) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttpClient(authInterceptor, failoverInterceptor, tokenAuthenticator, connectionPool));
  }
}
