package pro.dradedex.app.ui.account;

/**
 * Holds the class-name key used for lazy class-key map lookups of {@link AccountViewModel}.
 */
public final class AccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Keeps the AccountViewModel type referenced so that shrinking keeps it alongside the string
   * key.
   */
  static AccountViewModel keepFieldType;

  /**
   * Must equal the fully qualified class name, because lookups match this string.
   */
  public static String lazyClassKeyName = "pro.dradedex.app.ui.account.AccountViewModel";
}
