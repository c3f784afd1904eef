/*
 * Hands out the module's CoroutineDispatcher; having no dependencies, the factory is stateless and
 * create() always returns one shared instance.
 */
package pro.dradedex.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineDispatcher;

/**
 * Provides CoroutineDispatcher through AppModule.provideIoDispatcher; the module method takes no arguments.
 */
public final class AppModule_ProvideIoDispatcherFactory implements Factory<CoroutineDispatcher> {
  @Override
  public CoroutineDispatcher get() {
    return provideIoDispatcher();
  }

  public static AppModule_ProvideIoDispatcherFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineDispatcher provideIoDispatcher() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideIoDispatcher());
  }

  /**
   * The JVM initialises this holder when create() first touches it, so the single factory is built
   * lazily and exactly once without locking code.
   */
  private static final class InstanceHolder {
    private static final AppModule_ProvideIoDispatcherFactory INSTANCE = new AppModule_ProvideIoDispatcherFactory();
  }
}
