/*
 * Holds ServersViewModel's fully qualified name as the string form of the KeyModule map key.
 */
package pro.dradedex.app.ui.servers;

public final class ServersViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "pro.dradedex.app.ui.servers.ServersViewModel";

  static ServersViewModel keepFieldType;
}
