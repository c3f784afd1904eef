package pro.dradedex.app.ui.account;

/**
 * Holds the class-name key used for lazy class-key map lookups of {@link LinkedAccountsViewModel}.
 */
public final class LinkedAccountsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Type reference that keeps the key class under shrinking.
   */
  static LinkedAccountsViewModel keepFieldType;

  /**
   * Must stay identical to the view model's qualified name.
   */
  public static String lazyClassKeyName = "pro.dradedex.app.ui.account.LinkedAccountsViewModel";
}
