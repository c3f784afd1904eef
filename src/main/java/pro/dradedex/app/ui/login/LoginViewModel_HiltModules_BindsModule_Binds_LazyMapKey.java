/*
 * Holds the fully qualified view model class name used as the map key.
 */
package pro.dradedex.app.ui.login;

public final class LoginViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "pro.dradedex.app.ui.login.LoginViewModel";

  static LoginViewModel keepFieldType;
}
