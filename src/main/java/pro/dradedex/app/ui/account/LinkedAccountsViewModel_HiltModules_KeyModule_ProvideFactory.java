/*
 * Dagger factory for the boolean that KeyModule contributes for LinkedAccountsViewModel. get()
 * boxes the result of provide(), which delegates to KeyModule and so always yields true.
 */
package pro.dradedex.app.ui.account;

import dagger.internal.Factory;

public final class LinkedAccountsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LinkedAccountsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LinkedAccountsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: INSTANCE is built when create() first touches this class, and JVM class
   * initialization makes that happen only once, even across threads.
   */
  private static final class InstanceHolder {
    static final LinkedAccountsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LinkedAccountsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
