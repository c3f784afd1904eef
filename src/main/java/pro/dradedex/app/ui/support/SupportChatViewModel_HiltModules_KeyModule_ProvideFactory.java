/*
 * Supplies KeyModule's boolean map entry. get and provide both delegate to KeyModule.provide, and
 * create returns one shared instance held by InstanceHolder.
 */
package pro.dradedex.app.ui.support;

import dagger.internal.Factory;

public final class SupportChatViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SupportChatViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SupportChatViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Class initialization builds the shared instance once, on the first create call.
   */
  private static final class InstanceHolder {
    static final SupportChatViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SupportChatViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
