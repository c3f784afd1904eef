/*
 * Holds the class name that serves as the lazy map key for BindsModule's binding.
 */
package pro.dradedex.app.ui.support;

public final class SupportChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "pro.dradedex.app.ui.support.SupportChatViewModel";

  static SupportChatViewModel keepFieldType;
}
