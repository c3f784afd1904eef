/*
 * Hands out the module's ConnectionPool; with no dependencies the factory is stateless, so
 * create() always returns one shared instance.
 */
package pro.dradedex.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.ConnectionPool;

/**
 * Provides ConnectionPool through NetworkModule.provideConnectionPool; the module method takes no arguments.
 */
public final class NetworkModule_ProvideConnectionPoolFactory implements Factory<ConnectionPool> {
  @Override
  public ConnectionPool get() {
    return provideConnectionPool();
  }

  public static NetworkModule_ProvideConnectionPoolFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ConnectionPool provideConnectionPool() {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideConnectionPool());
  }

  /**
   * Lazy holder: the JVM initialises it on the first create() call and only once, so the shared
   * factory needs no locking.
   */
  private static final class InstanceHolder {
    private static final NetworkModule_ProvideConnectionPoolFactory INSTANCE = new NetworkModule_ProvideConnectionPoolFactory();
  }
}
