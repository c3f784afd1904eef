package pro.dradedex.app.ui.settings;

/**
 * A class that stores the key for a ViewModel in a @Provides @IntoMap @LazyClassKey.
 */
public final class SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Same class name as the binds key; both must change together if the class is renamed.
   */
  public static String lazyClassKeyName = "pro.dradedex.app.ui.settings.SettingsViewModel";

  static SettingsViewModel keepFieldType;
}
