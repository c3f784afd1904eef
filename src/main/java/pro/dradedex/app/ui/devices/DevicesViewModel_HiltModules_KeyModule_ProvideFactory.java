/*
 * Supplies the KeyModule value through a single shared factory object.
 */
package pro.dradedex.app.ui.devices;

import dagger.internal.Factory;

public final class DevicesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DevicesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DevicesViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class delays building INSTANCE until create() first touches it, and JVM class
   * initialization runs that one-time creation once across threads.
   */
  private static final class InstanceHolder {
    static final DevicesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DevicesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
