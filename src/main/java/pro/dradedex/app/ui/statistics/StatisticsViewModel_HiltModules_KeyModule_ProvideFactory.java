/*
 * Serves the KeyModule map entry for StatisticsViewModel as a stateless Factory. get, provide and
 * the single shared instance all return KeyModule.provide, which is true.
 */
package pro.dradedex.app.ui.statistics;

import dagger.internal.Factory;

public final class StatisticsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static StatisticsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return StatisticsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is created when create first loads this holder.
   */
  private static final class InstanceHolder {
    static final StatisticsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StatisticsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
