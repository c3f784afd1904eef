package pro.dradedex.app.ui.account;

/**
 * Holds the class-name key used for lazy class-key map lookups of {@link LinkedAccountsViewModel}.
 */
public final class LinkedAccountsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Field whose only role is to keep the LinkedAccountsViewModel type from being removed during
   * shrinking.
   */
  static LinkedAccountsViewModel keepFieldType;

  /**
   * Lookup key; it must equal the class's fully qualified name.
   */
  public static String lazyClassKeyName = "pro.dradedex.app.ui.account.LinkedAccountsViewModel";
}
