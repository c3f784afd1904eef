/*
 * Exposes KeyModule's constant true as a Dagger Boolean factory. Both get and provide delegate to
 * KeyModule.provide, and create always returns one shared instance.
 */
package pro.dradedex.app.ui.payment;

import dagger.internal.Factory;

public final class PaymentViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PaymentViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PaymentViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * This holder class delays building the shared instance until create first reads it.
   */
  private static final class InstanceHolder {
    static final PaymentViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PaymentViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
