/*
 * Exposes KeyModule's map entry for BypassSettingsViewModel as a stateless Factory. get, provide
 * and the shared instance all lead to KeyModule.provide, which returns true.
 */
package pro.dradedex.app.ui.settings;

import dagger.internal.Factory;

public final class BypassSettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static BypassSettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return BypassSettingsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM creates INSTANCE only when create first touches this holder.
   */
  private static final class InstanceHolder {
    static final BypassSettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BypassSettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
