/*
 * Holds the class name that serves as the lazy map key for KeyModule's boolean entry.
 */
package pro.dradedex.app.ui.support;

public final class SupportChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "pro.dradedex.app.ui.support.SupportChatViewModel";

  static SupportChatViewModel keepFieldType;
}
