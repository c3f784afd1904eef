package pro.dradedex.app.ui.account;

/**
 * Holds the class-name key used for lazy class-key map lookups of {@link AccountViewModel}.
 */
public final class AccountViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Type reference that keeps the key class alive under shrinking.
   */
  static AccountViewModel keepFieldType;

  /**
   * The string must track any rename or move of AccountViewModel.
   */
  public static String lazyClassKeyName = "pro.dradedex.app.ui.account.AccountViewModel";
}
