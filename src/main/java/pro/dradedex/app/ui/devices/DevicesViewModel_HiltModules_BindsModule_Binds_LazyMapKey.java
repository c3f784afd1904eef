/*
 * Holds the fully qualified view model class name used as the map key.
 */
package pro.dradedex.app.ui.devices;

public final class DevicesViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "pro.dradedex.app.ui.devices.DevicesViewModel";

  static DevicesViewModel keepFieldType;
}
