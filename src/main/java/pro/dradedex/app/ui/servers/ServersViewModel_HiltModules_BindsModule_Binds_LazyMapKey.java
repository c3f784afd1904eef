/*
 * Holds ServersViewModel's fully qualified name as the string form of the BindsModule map key.
 */
package pro.dradedex.app.ui.servers;

public final class ServersViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "pro.dradedex.app.ui.servers.ServersViewModel";

  static ServersViewModel keepFieldType;
}
