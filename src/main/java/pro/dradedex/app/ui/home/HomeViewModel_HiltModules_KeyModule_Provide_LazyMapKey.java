/*
 * Holds the fully qualified view model class name used as the map key.
 */
package pro.dradedex.app.ui.home;

public final class HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "pro.dradedex.app.ui.home.HomeViewModel";

  static HomeViewModel keepFieldType;
}
